package yrpg.bamp.basedata.plugin.operate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import host.CosmicHost;
import host.MdmServer;

/** Test helper for the MDM pushes: the MDM stand-in, fixed-answer servers and host runs. */
public final class MdmCalls {

    /**
     * Stop hooks for every server started here; stopAll runs and clears them, so each test class
     * calls it once after all its tests.
     */
    private static final List<Runnable> STOPS = new ArrayList<>();

    private MdmCalls() {
    }

    /** A URL on a fresh MDM stand-in (stopped by stopAll). */
    public static String mdm(String path) throws IOException {
        // Port 0 lets the system pick a free port.
        MdmServer m = MdmServer.start(0);
        STOPS.add(m::stop);
        return "http://127.0.0.1:" + m.port() + path;
    }

    /** A URL whose server answers the POSTs with bodies in turn, the last one from then on (empty: no body). */
    public static String answering(String... bodies) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger posts = new AtomicInteger();
        s.createContext("/", x -> {
            // The index is capped at the last body: answering("a", "b") returns a, b, b, b and so
            // on.
            byte[] b = bodies[Math.min(posts.getAndIncrement(), bodies.length - 1)].getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body at all; 0 would mean a chunked body of any length.
            x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(b);
            }
        });
        s.start();
        STOPS.add(() -> s.stop(0));
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    /** A URL nobody listens on. */
    public static String unreachable() throws IOException {
        MdmServer m = MdmServer.start(0);
        // Stopped at once, so the URL points at a port with no listener.
        m.stop();
        return "http://127.0.0.1:" + m.port() + "/";
    }

    public static void stopAll() {
        STOPS.forEach(Runnable::run);
        STOPS.clear();
    }

    /** The masterData items the MDM stand-in received at url, one array per POST. */
    public static JSONArray batches(String url) throws IOException {
        try (InputStream in = new URL(url).openStream(); Scanner sc = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole response as one token.
            return JSONObject.parseObject(sc.useDelimiter("\\A").next()).getJSONArray("batches");
        }
    }

    /** Runs call (JSON) on seed with system property prop = url. */
    public static JSONObject run(String seed, String prop, String url, String call) throws IOException {
        // The property stays set after the run, so later runs in the same JVM see it unless it is
        // set again.
        System.setProperty(prop, url);
        return CosmicHost.run(seed, JSONObject.parseObject(call));
    }

    public static JSONArray saved(JSONObject out, String entity) {
        JSONArray a = out.getJSONObject("saved").getJSONArray(entity);
        // A missing entity yields an empty array, so size checks still work.
        return a == null ? new JSONArray() : a;
    }
}
