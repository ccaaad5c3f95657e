package yrpg.bamp.basedata.webapi;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.CosmicHost;

public final class SaveApiCalls {

    public static final String SEED = "examples/seed.json";

    public static JSONObject example(String file) throws Exception {
        return example(SEED, file);
    }

    public static JSONObject example(String seed, String file) throws Exception {
        return CosmicHost.run(seed, JSONObject.parseObject(new String(Files.readAllBytes(Paths.get("examples", file)), "UTF-8")));
    }

    public static JSONObject call(String cls, String method, String body) throws Exception {
        return CosmicHost.run(SEED, JSONObject.parseObject("{'class':'webapi." + cls + "','method':'" + method + "','body':" + body + "}"));
    }

    public static String msg(JSONObject out) {
        return out.getJSONObject("result").getString("message");
    }

    public static JSONObject data(JSONObject out) {
        return out.getJSONObject("result").getJSONObject("data");
    }

    public static String counts(JSONObject out) {
        return data(out).get("successCount") + "/" + data(out).get("failCount") + "/" + data(out).get("totalCount");
    }

    public static JSONArray saved(JSONObject out, String entity) {
        return out.getJSONObject("saved").containsKey(entity) ? out.getJSONObject("saved").getJSONArray(entity) : new JSONArray();
    }

    public static JSONObject rec(JSONObject out, String entity, String field, Object value) {
        for (Object o : saved(out, entity)) {
            if (String.valueOf(value).equals(String.valueOf(((JSONObject) o).get(field)))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    public static JSONObject row(JSONObject out, String number, boolean ok) {
        for (Object o : data(out).getJSONArray("result")) {
            JSONObject r = (JSONObject) o;
            if (number.equals(r.getString("number")) && r.getBooleanValue("billStatus") == ok) {
                return r;
            }
        }
        return null;
    }

    public static long id(JSONObject o, String ref) {
        return o.getJSONObject(ref).getLongValue("id");
    }

    public static String many(int n) {
        return "[" + String.join(",", Collections.nCopies(n, "{}")) + "]";
    }
}
