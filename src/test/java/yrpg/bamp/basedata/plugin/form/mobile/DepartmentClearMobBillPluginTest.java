/*
 * Tests the mobile plug-in that clears entry-row departments when a bill's header company changes.
 * Only the entry configuration reacts, and every other form or field keeps its departments.
 */
package yrpg.bamp.basedata.plugin.form.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static yrpg.bamp.basedata.plugin.form.FormCalls.file;
import static yrpg.bamp.basedata.plugin.form.FormCalls.num;
import static yrpg.bamp.basedata.plugin.form.FormCalls.rows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import yrpg.bamp.basedata.plugin.form.FormCalls;

class DepartmentClearMobBillPluginTest {

    @Test
    void companyChangeClearsEveryRowDepartment() throws Exception {
        // The file changes the header company to I9-C2, which empties yrpg_entrydept in both rows.
        JSONObject r = file("formdept-mob-clear.json");
        assertEquals("I9-C2", num(r.getJSONObject("bill"), "yrpg_company"));
        assertEquals(Arrays.asList(null, null), rows(r, "yrpg_entrydept"));
    }

    @Test
    void otherConfigurationsAndFieldsKeepDepartments() throws Exception {
        // Each pair is a form id and the field set to 90002. None matches the
        // header-company-with-entries case, so both the row and header departments must stay
        // I9-D11.
        String[][] cases = {{"yrpg_i9_headbill", "yrpg_company"}, {"yrpg_i9_rowbill", "yrpg_entrycompany"},
                {"yrpg_i9_entrybill", "yrpg_remark"}, {"yrpg_i9_nofilt", "yrpg_company"}};
        for (String[] c : cases) {
            JSONObject r = FormCalls.run("plugin.form.mobile.DepartmentClearMobBillPlugin", "{form:'" + c[0] + "',"
                    + " data:{yrpg_company:{id:90001}, yrpg_dept:{id:90011}, yrpg_expenseentry:[{yrpg_entrycompany:{id:90001},"
                    + " yrpg_entrydept:{id:90011}}]}, row:{yrpg_expenseentry:0}, change:{" + c[1] + ":90002}}");
            // c[0] is the assert message, so a failure names its form.
            assertEquals(Arrays.asList("I9-D11"), rows(r, "yrpg_entrydept"), c[0]);
            assertEquals("I9-D11", num(r.getJSONObject("bill"), "yrpg_dept"), c[0]);
        }
    }
}
