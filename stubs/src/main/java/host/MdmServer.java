// Stand-in for the MDM server: a small HTTP server on 127.0.0.1 that takes master data pushes.
// A POST of {"masterData":[...]} whose items all have a non-empty "id" answers {"success":true,"message":"received N"}
// and keeps the items under the request path; any other body answers {"success":false,"message":<why>}.
// A GET on a path answers what that path received: {"batches":[[items of each accepted POST]...],"masterData":[all items]}.
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class MdmServer {

    private final HttpServer server;
    /** path -> the masterData items of each accepted POST, in order. */
    private final Map<String, List<JSONArray>> received = new HashMap<String, List<JSONArray>>();

    private MdmServer(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: host.MdmServer <port>");
            System.exit(2);
        }
        MdmServer mdm = start(Integer.parseInt(args[0]));
        System.out.println("MDM server listening on http://127.0.0.1:" + mdm.port() + "/");
    }

    /** Starts the server on 127.0.0.1 at {@code port} (0: any free port). */
    public static MdmServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final MdmServer mdm = new MdmServer(httpServer);
        httpServer.createContext("/", exchange -> mdm.handle(exchange));
        httpServer.start();
        return mdm;
    }

    /** The port the server listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod().toUpperCase();
            if ("POST".equals(method)) {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                respond(exchange, 200, receive(path, body));
            } else if ("GET".equals(method)) {
                respond(exchange, 200, history(path));
            } else {
                respond(exchange, 405, answer(false, "method " + method + " not allowed"));
            }
        } finally {
            exchange.close();
        }
    }

    private JSONObject receive(String path, String body) {
        Object parsed;
        try {
            parsed = JSON.parse(body, Feature.OrderedField);
        } catch (RuntimeException e) {
            return answer(false, "body is not JSON: " + e.getMessage());
        }
        if (!(parsed instanceof JSONObject)) {
            return answer(false, "body is not a JSON object");
        }
        Object masterData = ((JSONObject) parsed).get("masterData");
        if (!(masterData instanceof JSONArray)) {
            return answer(false, "masterData is missing or not an array");
        }
        JSONArray items = (JSONArray) masterData;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (!(item instanceof JSONObject)) {
                return answer(false, "masterData[" + i + "] is not an object");
            }
            Object id = ((JSONObject) item).get("id");
            if (id == null || String.valueOf(id).trim().isEmpty()) {
                return answer(false, "masterData[" + i + "] has no id");
            }
        }
        synchronized (received) {
            List<JSONArray> batches = received.get(path);
            if (batches == null) {
                batches = new ArrayList<JSONArray>();
                received.put(path, batches);
            }
            batches.add(items);
        }
        return answer(true, "received " + items.size());
    }

    private JSONObject history(String path) {
        JSONArray batches = new JSONArray();
        JSONArray all = new JSONArray();
        synchronized (received) {
            List<JSONArray> list = received.get(path);
            if (list != null) {
                for (JSONArray batch : list) {
                    batches.add(batch);
                    all.addAll(batch);
                }
            }
        }
        JSONObject out = new JSONObject(true);
        out.put("batches", batches);
        out.put("masterData", all);
        return out;
    }

    private static JSONObject answer(boolean success, String message) {
        JSONObject out = new JSONObject(true);
        out.put("success", success);
        out.put("message", message);
        return out;
    }

    private static void respond(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = JSON.toJSONString(json, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
