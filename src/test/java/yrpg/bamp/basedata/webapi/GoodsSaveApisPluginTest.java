/*
 * Drives the goods save plugin through CosmicHost with single and batch requests. Each test checks
 * two things: the plugin's reply under result, and the records the host reports under saved.
 * Single requests come from save, which adds extra keys to one fixed goods record, and from
 * conversion, which adds operation type 1 and a single unit conversion. batch wraps records in a
 * goodsList with operation type 1. The assertions expect seed records such as goods 40301 for
 * G4G01 and conversion 40311.
 */
package yrpg.bamp.basedata.webapi;

import static org.junit.jupiter.api.Assertions.*;
import static yrpg.bamp.basedata.webapi.SaveApiCalls.*;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class GoodsSaveApisPluginTest {

    // later keys in fields override these
    static JSONObject save(String fields) throws Exception {
        // For example, save("'number':'G4X','operationType':'3'") ends up with number G4X, so the
        // enable path reports that goods as not found.
        return call("GoodsSaveApisPlugin", "saveGoodsInformation", "{'number':'G4G01','name':'G4药','goods_specs':'5mg','base_unit_number':'G4-HE','base_unit_name':'盒','enable':'1'," + fields + "}");
    }

    /**
     * The assist unit and the unit are both G4-HE, with member number 10. Only the denominator
     * varies: " " triggers the blank-denominator check, while "1" gives a complete conversion row.
     */
    static String conversion(String denominator) {
        return "'operationType':'1','unit_conversion':[{'number':'G4UC01','assist_unit_number':'G4-HE','assist_unit_name':'盒','unit_number':'G4-HE','unit_name':'盒','member_number':'10','denominator_number':'" + denominator + "'}]";
    }

    @Test // a new goods, its new base unit and two new unit conversions
    void saveGoodsInformation() throws Exception {
        JSONObject out = example("goods-save.json");
        assertEquals("success", out.getJSONObject("result").get("data"));
        // rec returns null when no record matches, so a missing G4G02 shows up as a
        // NullPointerException on the next line rather than as an assertion failure.
        JSONObject goods = rec(out, "yrpg_mkt_goods", "number", "G4G02");
        assertEquals("G4-PIAN", goods.getJSONObject("yrpg_baseunit").get("number"));
        assertEquals(2, saved(out, "yrpg_sys_assinfo").size());
        JSONObject uc = rec(out, "yrpg_mkt_goods_unit", "yrpg_master_data_id", "G4UC02");
        // The conversion points back to the goods by the id created in the same run, so this
        // checks that the new id is reused.
        assertEquals(goods.getLongValue("id"), id(uc, "yrpg_goods_id"));
        assertEquals(40211L, id(uc, "yrpg_assist_unit"));
        assertEquals("1", uc.get("yrpg_is_sku_unit"));
    }

    @Test // update, failed unit check, a number held three times (errors merged)
    void batchSaveGoodsInformation() throws Exception {
        JSONObject out = example("goods-batch.json");
        // counts gives success/fail/total: here 2 of the 5 records are saved.
        assertEquals("2/3/5", counts(out));
        assertEquals("存在未填写完整的单位转换字段", row(out, "G4G04", false).get("errors"));
        // The same number failed twice, and both messages are joined with no separator into one
        // row's errors.
        assertEquals("编码“G4G03”已存在，请重新输入编码“G4G03”已存在，请重新输入", row(out, "G4G03", false).get("errors"));
        // row picks a row by number and billStatus. The successful G4G01 row answers with the
        // existing id 40301, so the update kept that record.
        assertEquals(40301L, row(out, "G4G01", true).getLongValue("id"));
        assertEquals("0", rec(out, "yrpg_mkt_goods", "number", "G4G01").get("enable"));
        JSONObject uc = rec(out, "yrpg_mkt_goods_unit", "id", 40311);
        // Reads member number and assist unit number together: the existing conversion 40311 now
        // holds 50 with assist unit G4-XIANG.
        assertEquals("50 G4-XIANG", uc.get("yrpg_member_number") + " " + uc.getJSONObject("yrpg_assist_unit").get("number"));
    }

    @Test // update with a known conversion, enable/disable, unknown goods, checks, too many
    void singleSavePaths() throws Exception {
        JSONObject out = save(conversion("1"));
        // With a complete conversion, the existing conversion 40311 takes member number 10, and
        // unlike the example file no yrpg_sys_assinfo record is saved.
        assertEquals("10", rec(out, "yrpg_mkt_goods_unit", "id", 40311).get("yrpg_member_number"));
        assertEquals(0, saved(out, "yrpg_sys_assinfo").size());
        // Operation type 4 yields enable 0 and type 3 yields enable 1 on record 40301.
        assertEquals("0", rec(save("'operationType':'4'"), "yrpg_mkt_goods", "id", 40301).get("enable"));
        assertEquals("1", rec(save("'operationType':'3'"), "yrpg_mkt_goods", "id", 40301).get("enable"));
        assertEquals("未查询到该商品,商品编码为:{G4X}", msg(save("'number':'G4X','operationType':'3'")));
        // A blank denominator fails the check, and the saved map is empty, so nothing at all is
        // written.
        out = save(conversion(" "));
        assertEquals("单位转换中的商品单位转换分母不能为空", msg(out));
        assertTrue(out.getJSONObject("saved").isEmpty());
        // many(501) sends 501 empty objects, one over the limit; the limit message comes back even
        // though every record is empty.
        assertEquals("请一次性处理500条以下的数据", msg(call("GoodsSaveApisPlugin", "batchSaveGoodsInformation", "{'operationType':'1','goodsList':" + many(501) + "}")));
    }

    @Test // no unit conversion list, a status change on update, units that cannot be created
    void singleSaveFaults() throws Exception {
        // A save with no unit_conversion list still answers success.
        assertEquals("success", save("'number':'G4G09','operationType':'1'").getJSONObject("result").get("data"));
        assertEquals("0", rec(save("'enable':'0','operationType':'2'"), "yrpg_mkt_goods", "id", 40301).get("enable"));
        // Base unit 001 cannot be created. The message carries the unit number in braces, and no
        // goods record is saved.
        JSONObject out = save("'number':'G4G09','base_unit_number':'001','operationType':'1'");
        assertEquals("计量单位保存失败,单位编码为:{001}", msg(out));
        assertTrue(saved(out, "yrpg_mkt_goods").isEmpty());
        // The replace matches only the G4-HE followed by assist_unit_name, so only the assist unit
        // becomes 001; a failing unit inside a conversion gives the same message.
        assertEquals("计量单位保存失败,单位编码为:{001}", msg(save(conversion("1").replace("'G4-HE','assist_unit_name'", "'001','assist_unit_name'"))));
    }

    /**
     * The list argument must already be comma-separated JSON records; operation type is fixed to
     * 1.
     */
    static JSONObject batch(String list) throws Exception {
        return call("GoodsSaveApisPlugin", "batchSaveGoodsInformation", "{'operationType':'1','goodsList':[" + list + "]}");
    }

    @Test // records without number (errors without colon), a rejected duplicate's conversion, units that cannot be created
    void batchSaveFaults() throws Exception {
        // x has no number; g is G4G09 with one complete conversion whose member number is 1.
        String x = "{'name':'x','base_unit_number':'G4-HE','base_unit_name':'盒'}";
        String g = "{'number':'G4G09','name':'a','base_unit_number':'G4-HE','base_unit_name':'盒','unit_conversion':[{'number':'G4UC09','assist_unit_number':'G4-HE',"
                + "'assist_unit_name':'盒','unit_number':'G4-HE','unit_name':'盒','member_number':'1','denominator_number':'1'}]}";
        // Four records: x, g, a copy of g with every '1' turned into '2' (member and denominator),
        // and G4G08 with no base unit. Only the first G4G09 saves, giving 1/3/4, and the rejected
        // duplicate's conversion is not kept.
        JSONObject out = batch(x + "," + g + "," + g.replace("'1'", "'2'") + ",{'number':'G4G08','name':'c'}");
        assertEquals("1/3/4", counts(out));
        assertEquals("编码不能为空", row(out, "", false).get("errors"));
        // G4G08 sends no base_unit_number, so the message shows {null}.
        assertEquals("计量单位保存失败,单位编码为:{null}", row(out, "G4G08", false).get("errors"));
        assertEquals(1, saved(out, "yrpg_mkt_goods_unit").size());
        assertEquals("1", saved(out, "yrpg_mkt_goods_unit").getJSONObject(0).get("yrpg_member_number"));
        // A batch holding only x still answers one failed row whose number is an empty string.
        assertEquals("编码不能为空", row(batch(x), "", false).get("errors"));
        g = g.replace("'G4-HE','assist_unit_name'", "'001','assist_unit_name'");
        // With the conversion's assist unit at 001, the whole answer's message carries the unit
        // error, whether g is sent alone or after x.
        assertEquals("计量单位保存失败,单位编码为:{001}", msg(batch(g)));
        assertEquals("计量单位保存失败,单位编码为:{001}", msg(batch(x + "," + g)));
    }
}
