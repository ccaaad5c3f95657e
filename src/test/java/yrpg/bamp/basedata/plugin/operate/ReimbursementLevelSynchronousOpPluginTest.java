/*
 * Tests how saving bos_user records syncs reimbursement levels into er_reimbursesetting_rel. run
 * executes the plug-in on a seed with given ids. rels turns the saved rels into a sorted map keyed
 * by user number and company id, and the tests compare that map as text. The last test writes a
 * new seed holding the first run's stored rels, to show that a later run updates instead of
 * creating.
 */
package yrpg.bamp.basedata.plugin.operate;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.CosmicHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

class ReimbursementLevelSynchronousOpPluginTest {

    /**
     * ids is JSON array text pasted into the call.
     */
    static JSONObject run(String seed, String ids) throws Exception {
        return CosmicHost.run(seed, JSONObject.parseObject("{\"class\": \"plugin.operate.ReimbursementLevelSynchronousOpPlugin\", "
                + "\"operation\": \"save\", \"entity\": \"bos_user\", \"ids\": " + ids + "}"));
    }

    /** saved rels as "user/company" -> "id level" ("new" for a created one), each pair once. */
    static Map<String, String> rels(JSONObject out) {
        // TreeMap sorts the keys so that toString is stable across runs.
        Map<String, String> map = new TreeMap<>();
        JSONArray saved = out.getJSONObject("saved").getJSONArray("er_reimbursesetting_rel");
        for (int i = 0; saved != null && i < saved.size(); i++) {
            DynamicObject rel = CosmicHost.toDynamicObject("er_reimbursesetting_rel", saved.getJSONObject(i));
            long id = rel.getLong("id");
            // put returning non-null means the same user/company pair was saved twice, which fails
            // the test.
            assertNull(map.put(rel.getString("user.number") + "/" + rel.getLong("company.id"),
                    (id < 80000 || id > 89999 ? "new" : String.valueOf(id)) + " " + rel.getString("reimburselevel.number")));
        }
        return map;
    }

    // each department's company once: existing rel updated, missing one created; retail users take the retail level
    @Test
    void syncsLevelPerCompany() throws Exception {
        JSONObject out = run("examples/seed.json", "[80101, 80102, 80103, 80104]");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"), out.toString());
        // I8U01 updates 80401 for company 80001 and gets a new rel for 80002. I8U02 gets a new rel
        // at the retail level I8L-R.
        assertEquals("{I8U01/80001=80401 I8L-A, I8U01/80002=new I8L-A, I8U02/80002=new I8L-R}", rels(out).toString());
        // Rel 80402 is not rewritten, so it keeps I8L-OLD in the store.
        assertEquals("I8L-OLD", DataStore.get("er_reimbursesetting_rel", 80402).getString("reimburselevel.number"));
    }

    // no rank, or a rank without setting: nothing written
    @Test
    void noRankOrNoSettingChangesNothing() throws Exception {
        JSONObject out = run("examples/seed.json", "[80103, 80104]");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"), out.toString());
        // Users 80103 and 80104 alone save no rel at all.
        assertTrue(rels(out).isEmpty());
    }

    // a second run finds the rels the first one created and updates them
    @Test
    void secondRunUpdates(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        run("examples/seed.json", "[80101]");
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples/seed.json")), StandardCharsets.UTF_8));
        // Index 3 is taken as the rel the first run created. It gets id 80409, inside the seed
        // range, so rels shows it by id.
        JSONArray rels = (JSONArray) CosmicHost.toJson(DataStore.all("er_reimbursesetting_rel"));
        rels.getJSONObject(3).put("id", 80409);
        seed.put("er_reimbursesetting_rel", rels);
        Path next = dir.resolve("seed.json");
        Files.write(next, seed.toJSONString().getBytes(StandardCharsets.UTF_8));
        JSONObject out = run(next.toString(), "[80101]");
        // The second run updates 80409 rather than adding a rel, so the store still holds 4.
        assertEquals("{I8U01/80001=80401 I8L-A, I8U01/80002=80409 I8L-A}", rels(out).toString());
        assertEquals(4, DataStore.all("er_reimbursesetting_rel").size());
    }
}
