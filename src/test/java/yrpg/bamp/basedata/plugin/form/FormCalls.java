/*
 * Runs one form plug-in call through CosmicHost on examples/seed.json and hands back its result
 * JSON. run is the single entry point, and file feeds it a whole call read from a file. num, rows
 * and f7 read reference numbers out of the returned bill and F7 list.
 */
package yrpg.bamp.basedata.plugin.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.CosmicHost;

/** Runs a form call on examples/seed.json and reads its result. */
public final class FormCalls {

    private FormCalls() {
    }

    /**
     * Parses the call and sets class only when plugin is given; file passes null, so a file call
     * must name its own class. Any host error fails the test, and so does any saved entity.
     */
    public static JSONObject run(String plugin, String call) throws Exception {
        JSONObject c = JSON.parseObject(call);
        if (plugin != null) {
            c.put("class", plugin);
        }
        JSONObject out = CosmicHost.run("examples/seed.json", c);
        if (out.containsKey("error")) {
            throw new AssertionError(out.getString("error"));
        }
        if (!out.getJSONObject("saved").isEmpty()) {
            throw new AssertionError("a form call saved " + out.getJSONObject("saved"));
        }
        return out.getJSONObject("result");
    }

    public static JSONObject file(String name) throws Exception {
        // Reads the named file under examples/ as UTF-8 and runs it unchanged.
        return run(null, new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("examples/" + name)), "UTF-8"));
    }

    /** Number of a reference field (null when empty). */
    public static String num(JSONObject obj, String field) {
        JSONObject ref = obj.getJSONObject(field);
        return ref == null ? null : ref.getString("number");
    }

    /** The field's numbers down the rows of entry yrpg_expenseentry. */
    public static List<String> rows(JSONObject result, String field) {
        List<String> out = new ArrayList<String>();
        // One element per entry row even when the field is empty, so a result such as [null, null]
        // also shows the row count.
        for (Object row : result.getJSONObject("bill").getJSONArray("yrpg_expenseentry")) {
            out.add(num((JSONObject) row, field));
        }
        return out;
    }

    /** Numbers of the bos_org records the F7 lists. */
    public static List<String> f7(JSONObject result) {
        List<String> out = new ArrayList<String>();
        // A result without an f7 key leaves list null and the loop throws, so call this only when
        // the call opened an F7.
        JSONArray list = result.getJSONArray("f7");
        for (Object org : list) {
            out.add(((JSONObject) org).getString("number"));
        }
        return out;
    }
}
