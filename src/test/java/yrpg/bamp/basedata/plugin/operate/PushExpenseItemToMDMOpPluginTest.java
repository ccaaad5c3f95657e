/*
 * Tests the push of expense item 50101 to MDM on save, with the URL taken from property
 * yrpg.bamp.basedata.expenseitem.url. One test reads the item and its parent's fields as MDM
 * received them, and one shows that MDM failures only reach the log. A third uses a raw socket
 * server to see whether the client closes its connection after the push.
 */
package yrpg.bamp.basedata.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static yrpg.bamp.basedata.plugin.operate.MdmCalls.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class PushExpenseItemToMDMOpPluginTest {

    static JSONObject push(String url) throws Exception {
        return run("examples/seed.json", "yrpg.bamp.basedata.expenseitem.url", url,
                "{'class':'plugin.operate.PushExpenseItemToMDMOpPlugin','operation':'save','entity':'er_expenseitemedit','ids':[50101]}");
    }

    @AfterAll
    static void stop() {
        stopAll();
    }

    @Test
    void pushesItemWithParentToMdm() throws Exception {
        String url = mdm("/expenseitem");
        JSONObject out = push(url);
        assertEquals(true, out.getJSONObject("result").getBoolean("success"));
        JSONArray sent = batches(url).getJSONArray(0);
        assertEquals(1, sent.size());
        JSONObject i = sent.getJSONObject(0);
        // Keys checked in order; each value is followed by |, so an empty value shows as || and a
        // missing one as null.
        String[] keys = {"id", "code", "name", "level1", "isleaf#code", "offset1#code", "noinvoice#code", "taxrate", "creator_number",
                "modifier_name", "createorg_name#code", "org_name#code", "useorg_name#code", "parent_number#code", "parent_status",
                "parent_enable", "parent_createtime", "parent_modifytime", "parent_level", "parent_ctrlstrategy#code", "parent_isleaf#code",
                "enablestate#name"};
        StringBuilder got = new StringBuilder();
        for (String k : keys) {
            got.append(i.getString(k)).append('|');
        }
        // The item is level 2 under parent FY5-01 at level 1. useorg_name#code is empty while
        // createorg and org are 1000.
        assertEquals("50101|FY5-0101|市内交通费|2|Y|Y|N|6.00|admin|管理员|1000|1000||FY5-01|已审核|可用|2023-03-01 08:00:00|"
                + "2023-04-02 09:30:00|1|2|N|启用|", got.toString());
        JSONObject log = saved(out, "openapi_log_data").getJSONObject(0);
        // The log names the operation ExpenseItem and keeps the server's raw answer.
        assertEquals("ExpenseItem|{\"success\":true,\"message\":\"received 1\"}", log.getString("opname") + "|" + log.getString("response"));
        assertEquals(sent, JSONObject.parseObject(log.getString("request")).getJSONArray("masterData"));
    }

    // the plug-in does not check MDM's answer: the operation succeeds and the log keeps what came back
    @Test
    void mdmFailuresAreOnlyLogged() throws Exception {
        // A false answer is logged verbatim and an unreachable server leaves an empty response,
        // yet success stays true in both cases.
        String[][] cases = {{answering("{\"success\":false,\"message\":\"no\"}"), "{\"success\":false,\"message\":\"no\"}"}, {unreachable(), ""}};
        for (String[] c : cases) {
            JSONObject out = push(c[0]);
            assertEquals(true, out.getJSONObject("result").getBoolean("success"));
            assertEquals(c[1], saved(out, "openapi_log_data").getJSONObject(0).getString("response"));
        }
    }

    // the HTTP client is closed after the push: MDM sees its connection closed
    @Test
    void connectionClosedAfterPush() throws Exception {
        // One thread plays the server so that the push can run on the test thread.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // Loopback only, backlog 1, with the port chosen by the system.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Future<Boolean> closed = pool.submit(() -> {
                // The 5-second timeout means a client that keeps the connection open makes a read
                // time out, so the future gives false.
                try (Socket s = server.accept()) {
                    s.setSoTimeout(5000);
                    InputStream in = s.getInputStream();
                    // One read consumes the request, which assumes it fits in 8192 bytes and
                    // arrives in one piece.
                    in.read(new byte[8192]);
                    // Content-Length 2 for the body {} lets the client finish reading without
                    // waiting for a close.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\n{}".getBytes(StandardCharsets.UTF_8));
                    // Drains to end of stream, which only arrives once the client closes its side.
                    while (in.read() != -1) {
                    }
                    return true;
                } catch (SocketTimeoutException e) {
                    return false;
                }
            });
            // The push runs first, and closed.get then waits for the server thread's verdict.
            assertEquals("{}", saved(push("http://127.0.0.1:" + server.getLocalPort() + "/"), "openapi_log_data").getJSONObject(0).getString("response"));
            assertEquals(true, closed.get());
        } finally {
            // try-with-resources has already closed the server socket, ending any pending accept,
            // and shutdownNow then stops the pool.
            pool.shutdownNow();
        }
    }
}
