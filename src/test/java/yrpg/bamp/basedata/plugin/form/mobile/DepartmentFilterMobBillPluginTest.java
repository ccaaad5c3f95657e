/*
 * Tests the mobile header plug-in. It clears the header department and narrows the F7 when the
 * header company changes. It leaves the entry configurations to the entry plug-ins.
 */
package yrpg.bamp.basedata.plugin.form.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.bamp.basedata.plugin.form.FormCalls.f7;
import static yrpg.bamp.basedata.plugin.form.FormCalls.file;
import static yrpg.bamp.basedata.plugin.form.FormCalls.num;
import static yrpg.bamp.basedata.plugin.form.FormCalls.rows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import yrpg.bamp.basedata.plugin.form.FormCalls;

class DepartmentFilterMobBillPluginTest {

    @Test
    void companyChangeClearsHeaderDepartmentAndRangesF7() throws Exception {
        // The F7 lists I9-C1 and its departments, matching the company the bill holds after the
        // file's change.
        JSONObject r = file("formdept-mob-head.json");
        assertEquals("I9-C1", num(r.getJSONObject("bill"), "yrpg_company"));
        assertNull(num(r.getJSONObject("bill"), "yrpg_dept"));
        assertEquals(Arrays.asList("I9-C1", "I9-D11", "I9-D12"), f7(r));
    }

    @Test
    void entryConfigurationsAreLeftToTheEntryPlugins() throws Exception {
        // Both entry forms receive header and row company changes together. The row department
        // stays I9-D11 and the F7 keeps other companies' orgs, so this plug-in neither clears nor
        // filters here.
        for (String form : new String[]{"yrpg_i9_entrybill", "yrpg_i9_rowbill"}) {
            JSONObject r = FormCalls.run("plugin.form.mobile.DepartmentFilterMobBillPlugin", "{form:'" + form + "',"
                    + " data:{yrpg_company:{id:90001}, yrpg_expenseentry:[{yrpg_entrycompany:{id:90001}, yrpg_entrydept:{id:90011}}]},"
                    + " row:{yrpg_expenseentry:0}, change:{yrpg_company:90002, yrpg_entrycompany:90002}, f7:'yrpg_entrydept'}");
            assertEquals(Arrays.asList("I9-D11"), rows(r, "yrpg_entrydept"), form);
            assertTrue(f7(r).containsAll(Arrays.asList("YZJ", "I9-C1", "I9-D21")), form);
        }
    }
}
