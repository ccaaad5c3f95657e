/*
 * Checks how AssembleResponseUtil folds save or push outcomes into a BaseFilterResult or into a
 * list of JSON answers. Each test calls the util more than once on the same target. It then
 * compares a compact text built by show, so the second call's effect on the counts and on the
 * appended items shows against the first.
 */
package yrpg.bamp.basedata.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.api.result.*;

import org.junit.jupiter.api.Test;

class AssembleResponseUtilTest {
    static final JSONArray TWO = JSONArray.parseArray("[{'yrpg_mainid':'M1','number':'N1'},{'yrpg_mainid':'M2'}]");

    /**
     * Builds a save item whose number is N- plus mainid and whose errors go into one row in
     * argument order. An item with no errors gets an empty error list, not an empty row.
     */
    static ApiSaveItemData item(String id, String mainid, String... errors) {
        ApiSaveItemData item = new ApiSaveItemData();
        item.setId(id);
        item.setNumber("N-" + mainid);
        item.getKeys().put("yrpg_mainid", mainid);
        ApiSaveRowErrorData row = new ApiSaveRowErrorData();
        row.setRowMsg(new LinkedHashSet<>(Arrays.asList(errors)));
        item.setErrors(errors.length > 0 ? Arrays.asList(row) : new ArrayList<>());
        return item;
    }

    /**
     * Text form is total/success/fail, then number:id:billStatus followed by the error list for
     * each result item, in order.
     */
    static String show(BaseFilterResult r) {
        StringBuilder b = new StringBuilder(r.getTotalCount() + "/" + r.getSuccessCount() + "/" + r.getFailCount());
        for (BaseFilterItemData i : r.getResult()) {
            b.append(" ").append(i.getNumber()).append(":").append(i.getId()).append(":").append(i.isBillStatus()).append(i.getErrors());
        }
        return b.toString();
    }

    @Test
    void assembleResultAddsOrReplacesCounts() {
        ApiSaveResult save = new ApiSaveResult();
        save.setResult(Arrays.asList(item("7", "M1"), item(null, "M2", "a,", "b")));
        save.setSuccessCount(1);
        save.setFailCount(1);
        BaseFilterResult r = new BaseFilterResult();
        r.setTotalCount(5);
        r.setSuccessCount(4);
        AssembleResponseUtil.assembleResult(save, r, true);
        // The flag true adds counts to the target: total 5+2=7, success 4+1=5, fail 0+1=1. Item
        // numbers come from the yrpg_mainid key, not the N- number. Only the item without errors
        // gets billStatus true. The messages a, and b come out as the one error a,b.
        assertEquals("7/5/1 M1:7:true[] M2:null:false[a,b]", show(r));
        // The flag false replaces the counts with the save result's own (2 = 1 success + 1 fail),
        // while the items are still appended after the first two.
        AssembleResponseUtil.assembleResult(save, r, false);
        assertTrue(show(r).startsWith("2/1/1 M1:7:true[] M2:null:false[a,b] M1:7"), show(r));
    }

    @Test
    void addfreezeResultCountsByFlag() {
        BaseFilterResult r = new BaseFilterResult();
        // The flag true makes each record a success, so two records give 2/2/0 with null ids and
        // no errors.
        AssembleResponseUtil.addfreezeResult(TWO, r, true);
        assertEquals("2/2/0 M1:null:true[] M2:null:true[]", show(r));
        // The flag false appends the same records as failures, each carrying one fixed message,
        // and the counts accumulate to 4/2/2.
        AssembleResponseUtil.addfreezeResult(TWO, r, false);
        assertEquals("4/2/2 M1:null:true[] M2:null:true[] M1:null:false[核算组织编码不存在] M2:null:false[核算组织编码不存在]", show(r));
    }

    @Test
    void addfreezenewResultAnswersEachRecord() {
        List<JSONObject> list = new ArrayList<>();
        // Each record becomes one answer appended to the list in call order: busiDataId present
        // but null, mdmCode from yrpg_mainid, and success and message set by the flag.
        AssembleResponseUtil.addfreezenewResult(TWO, list, true);
        AssembleResponseUtil.addfreezenewResult(JSONArray.parseArray("[{'yrpg_mainid':'M3'}]"), list, false);
        StringBuilder b = new StringBuilder();
        for (JSONObject j : list) {
            b.append(j.containsKey("busiDataId") && j.get("busiDataId") == null).append(j.getString("mdmCode")).append(j.get("success")).append(j.get("message")).append(" ");
        }
        assertEquals("trueM1true消费该条数据成功！ trueM2true消费该条数据成功！ trueM3false核算组织编码不存在 ", b.toString());
    }
}
