/*
 * Tests the mobile entry plug-in. It runs inside entry sub-forms and takes its settings, and in
 * one configuration its company, from the parent bill.
 */
package yrpg.bamp.basedata.plugin.form.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.bamp.basedata.plugin.form.FormCalls.f7;
import static yrpg.bamp.basedata.plugin.form.FormCalls.file;
import static yrpg.bamp.basedata.plugin.form.FormCalls.num;
import static yrpg.bamp.basedata.plugin.form.FormCalls.rows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import yrpg.bamp.basedata.plugin.form.FormCalls;

class DepartmentFilterEntryMobBillPluginTest {

    @Test
    void rowCompanyChangeClearsOnlyThatRowAndRangesF7() throws Exception {
        // A row company change clears that row's department only, and the F7 follows the row's new
        // company I9-C2.
        JSONObject r = file("formdept-mob-entry-row.json");
        assertEquals(Arrays.asList("I9-C2", "I9-C1"), rows(r, "yrpg_entrycompany"));
        assertEquals(Arrays.asList(null, "I9-D12"), rows(r, "yrpg_entrydept"));
        assertEquals(Arrays.asList("I9-C2", "I9-D21"), f7(r));
        // the entry sub-form has its own form id: the settings are those of the parent bill
        JSONObject sub = FormCalls.run("plugin.form.mobile.DepartmentFilterEntryMobBillPlugin", "{form:'yrpg_i9_rowentry', parentForm:'yrpg_i9_rowbill',"
                + " parent:{}, data:{yrpg_expenseentry:[{yrpg_entrycompany:{id:90001}, yrpg_entrydept:{id:90011}}]},"
                + " row:{yrpg_expenseentry:0}, change:{yrpg_entrycompany:90002}}");
        assertEquals(Arrays.asList((String) null), rows(sub, "yrpg_entrydept"));
    }

    @Test
    void companyComesFromParentBillInHeaderCompanyConfiguration() throws Exception {
        // In the header-company configuration the entry departments stay, and the F7 follows the
        // parent's company I9-C2 even though this bill shows I9-C1.
        JSONObject r = file("formdept-mob-entry-parent.json");
        assertEquals("I9-C1", num(r.getJSONObject("bill"), "yrpg_company"));
        assertEquals(Arrays.asList("I9-D11", "I9-D12"), rows(r, "yrpg_entrydept"));
        assertEquals(Arrays.asList("I9-C2", "I9-D21"), f7(r));
        // On the header bill itself, the entry plug-in changes nothing: the department stays
        // I9-D11 and the F7 is unfiltered.
        JSONObject head = FormCalls.run("plugin.form.mobile.DepartmentFilterEntryMobBillPlugin", "{form:'yrpg_i9_headbill',"
                + " parent:{yrpg_company:{id:90002}}, data:{yrpg_company:{id:90001}, yrpg_dept:{id:90011}},"
                + " change:{yrpg_company:90002}, f7:'yrpg_dept'}");
        assertEquals("I9-D11", num(head.getJSONObject("bill"), "yrpg_dept"));
        assertTrue(f7(head).containsAll(Arrays.asList("YZJ", "I9-C1", "I9-D21")));
    }
}
