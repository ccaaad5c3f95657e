/*
 * Helpers for the sync controller tests, all run on examples/seed.json. file sends a request read
 * from examples, and call builds one whose body holds a single data string. The remaining helpers
 * turn the host's answer into strings and records for assertions.
 */
package yrpg.bamp.basedata.webapi;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.CosmicHost;

/** Host runs of the MDM sync controllers and views of their answers. */
final class SyncCalls {
    /**
     * Expected tails for entries from mappings; each starts with a space so it can follow the mdm
     * code.
     */
    static final String OK = " true 消费该条数据成功！", DONE = " true 该条主数据消费成功！";

    static JSONObject file(String name) throws Exception {
        return CosmicHost.run("examples/seed.json", JSONObject.parseObject(new String(Files.readAllBytes(Paths.get("examples", name)), "UTF-8")));
    }

    static JSONObject call(String cls, String method, String data) throws Exception {
        // data is put in as a string, not parsed, so the controller receives the JSON text itself.
        return CosmicHost.run("examples/seed.json", JSONObject.parseObject("{'class':'webapi." + cls + "','method':'" + method + "'}")
                .fluentPut("body", new JSONObject().fluentPut("data", data)));
    }

    static JSONObject data(JSONObject out) {
        return out.getJSONObject("result").getJSONObject("data");
    }

    /** Each mdMapping as "mdmCode success message". */
    static List<String> mappings(JSONObject out) {
        List<String> list = new ArrayList<>();
        // Each entry joins mdmCode, success and message with spaces; a missing success prints as
        // null.
        for (JSONObject m : data(out).getJSONArray("mdMappings").toJavaList(JSONObject.class)) {
            list.add(m.getString("mdmCode") + " " + m.getBoolean("success") + " " + m.getString("message"));
        }
        return list;
    }

    static JSONObject saved(JSONObject out, String entity, String number) {
        JSONArray rows = out.getJSONObject("saved").getJSONArray(entity);
        // Returns the first saved record with that number, or null when the entity or the number
        // is absent.
        return rows == null ? null : rows.toJavaList(JSONObject.class).stream().filter(r -> number.equals(r.getString("number"))).findFirst().orElse(null);
    }

    /** The saved record's fields, joined by spaces. */
    static String fields(JSONObject out, String entity, String number, String... names) {
        // A missing record makes the first getString throw, so this is only for records expected
        // to exist.
        JSONObject r = saved(out, entity, number);
        StringBuilder b = new StringBuilder();
        for (String n : names) {
            // Puts a space only between fields, never before the first.
            b.append(b.length() > 0 ? " " : "").append(r.getString(n));
        }
        return b.toString();
    }

    /** The bd_assign records saved, as "dataid>orgid source". */
    static List<String> assigned(JSONObject out) {
        List<String> list = new ArrayList<>();
        JSONArray rows = out.getJSONObject("saved").getJSONArray("bd_assign");
        // When no bd_assign key is present, the result is an empty list.
        for (JSONObject a : rows == null ? new ArrayList<JSONObject>() : rows.toJavaList(JSONObject.class)) {
            list.add(a.getString("dataid") + ">" + a.getString("orgid") + " " + a.getString("source"));
        }
        return list;
    }
}
