/*
 * Shared helpers for the save plugin tests. Each run passes a seed path and a request to
 * CosmicHost.run and gets back one JSON answer: result holds the plugin's reply, and saved maps
 * entity names to the records written. example reads a request file from examples, and call builds
 * a request from a class under webapi, a method and a body. The remaining helpers pull out
 * messages, counts, saved records and answer rows. seedWith and customerFaults let a run use a
 * seed with one extra record.
 */
package yrpg.bamp.basedata.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.CosmicHost;

public final class SaveApiCalls {

    /**
     * The seed every helper uses unless a seed path is passed in.
     */
    public static final String SEED = "examples/seed.json";

    public static JSONObject example(String file) throws Exception {
        return example(SEED, file);
    }

    public static JSONObject example(String seed, String file) throws Exception {
        // The file is read as UTF-8 so the Chinese values in requests survive.
        return CosmicHost.run(seed, JSONObject.parseObject(new String(Files.readAllBytes(Paths.get("examples", file)), "UTF-8")));
    }

    public static JSONObject call(String cls, String method, String body) throws Exception {
        return call(SEED, cls, method, body);
    }

    public static JSONObject call(String seed, String cls, String method, String body) throws Exception {
        // The class gets the webapi. prefix, so masterdata plugins are passed as masterdata.X.
        // body is spliced in raw and must be a JSON value.
        return CosmicHost.run(seed, JSONObject.parseObject("{'class':'webapi." + cls + "','method':'" + method + "','body':" + body + "}"));
    }

    /** A temporary seed: examples/seed.json with one more record of the entity. */
    public static String seedWith(String entity, String record) throws Exception {
        // OrderedField keeps the seed's key order when it is written back. The entity must already
        // map to an array, or getJSONArray returns null and add throws.
        JSONObject seed = JSONObject.parseObject(new String(Files.readAllBytes(Paths.get(SEED)), "UTF-8"), Feature.OrderedField);
        seed.getJSONArray(entity).add(JSONObject.parseObject(record));
        Path file = Files.createTempFile("seed", ".json");
        // Each call writes a new temp file, which is deleted when the JVM exits.
        file.toFile().deleteOnExit();
        Files.write(file, seed.toJSONString().getBytes("UTF-8"));
        return file.toString();
    }

    public static String msg(JSONObject out) {
        return out.getJSONObject("result").getString("message");
    }

    public static JSONObject data(JSONObject out) {
        return out.getJSONObject("result").getJSONObject("data");
    }

    public static String counts(JSONObject out) {
        // Gives success/fail/total, e.g. 2/3/5 when two of five records saved.
        return data(out).get("successCount") + "/" + data(out).get("failCount") + "/" + data(out).get("totalCount");
    }

    public static JSONArray saved(JSONObject out, String entity) {
        // An entity with nothing written gives an empty array, so size checks and loops need no
        // null test.
        return out.getJSONObject("saved").containsKey(entity) ? out.getJSONObject("saved").getJSONArray(entity) : new JSONArray();
    }

    public static JSONObject rec(JSONObject out, String entity, String field, Object value) {
        for (Object o : saved(out, entity)) {
            // Both sides are compared as strings, so 40301 as a long, an int or the text "40301"
            // all match. The first match wins, and no match gives null.
            if (String.valueOf(value).equals(String.valueOf(((JSONObject) o).get(field)))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    public static JSONObject row(JSONObject out, String number, boolean ok) {
        for (Object o : data(out).getJSONArray("result")) {
            JSONObject r = (JSONObject) o;
            // billStatus read as a boolean separates the success row from the failure row for the
            // same number; a missing billStatus counts as false.
            if (number.equals(r.getString("number")) && r.getBooleanValue("billStatus") == ok) {
                return r;
            }
        }
        return null;
    }

    public static long id(JSONObject o, String ref) {
        // Throws a NullPointerException when the reference object is absent.
        return o.getJSONObject(ref).getLongValue("id");
    }

    public static String many(int n) {
        // Produces n empty objects, e.g. many(2) gives [{},{}], used to go just past the size
        // limits.
        return "[" + String.join(",", Collections.nCopies(n, "{}")) + "]";
    }

    /** The two customer save APIs alike: records without number, a status change on update, a hospital class added later. */
    public static void customerFaults(String cls, String entity, long id, String types, String firstClass) throws Exception {
        // Both customer plugins read the list from cuseomerList.
        String batch = "batchSaveCustomerInformation", head = "{'operationType':'1','cuseomerList':";
        assertEquals("编码不能为空", row(call(cls, batch, head + "[{'name':'x'}]}"), "", false).get("errors"));
        JSONObject out = call(cls, batch, head + "[{'name':'x'},{'number':'G4C09','name':'a'},{'number':'G4C09','name':'b'}]}");
        assertEquals("1/2/3", counts(out));
        assertEquals("编码不能为空", row(out, "", false).get("errors"));
        out = call(cls, "saveCustomerInformation", "{'number':'G4C01','name':'n','customer_class':'医院','enable':'0','operationType':'2'}");
        assertEquals("0", rec(out, entity, "id", id).get("enable"));
        String list = head + "[{'number':'G4C09','name':'a','first_class':'G4H9'}]}";
        // The first run, on the plain seed, is not checked. The second repeats the same list on a
        // seed that adds hospital type G4H9 with id 40431, and the first class must then resolve
        // to that id.
        call(cls, batch, list);
        out = call(seedWith(types, "{'id':40431,'number':'G4H9'}"), cls, batch, list);
        assertEquals(40431L, id(rec(out, entity, "number", "G4C09"), firstClass));
    }
}
