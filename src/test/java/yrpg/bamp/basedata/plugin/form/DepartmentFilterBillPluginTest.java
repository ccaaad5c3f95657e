/*
 * Exercises the PC department filter form plug-in through FormCalls on the shared seed. Each
 * scenario comes from an example file or from an inline call naming a form, its bill data, a field
 * change and the F7 field to open. The test then checks which department values were cleared and
 * which bos_org numbers the F7 lists. The form id selects the settings: a header company field,
 * every entry row, only the current row, or none at all.
 */
package yrpg.bamp.basedata.plugin.form;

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

class DepartmentFilterBillPluginTest {

    /**
     * Plug-in class put into each inline call's class key.
     */
    private static final String PLUGIN = "plugin.form.DepartmentFilterBillPlugin";

    /**
     * Header-company form with company 90001 and department 90011 set. change is the field edit to
     * apply, and f7 opens the department picker.
     */
    private static JSONObject head(String change) throws Exception {
        return FormCalls.run(PLUGIN, "{form:'yrpg_i9_headbill', data:{yrpg_company:{id:90001}, yrpg_dept:{id:90011}},"
                + " change:" + change + ", f7:'yrpg_dept'}");
    }

    @Test
    void companyChangeClearsHeaderDepartmentAndFiltersF7() throws Exception {
        JSONObject r = file("formdept-pc-head.json");
        // Changing the company to I9-C2 empties the header department, and the F7 shows only that
        // company and its department.
        assertEquals("I9-C2", num(r.getJSONObject("bill"), "yrpg_company"));
        assertNull(num(r.getJSONObject("bill"), "yrpg_dept"));
        assertEquals(Arrays.asList("I9-C2", "I9-D21"), f7(r));
    }

    @Test
    void entryConfigurationsClearEveryRowOrOnlyTheCurrentOne() throws Exception {
        JSONObject all = file("formdept-pc-entry.json");
        // The entry configuration clears the department in both rows.
        assertEquals(Arrays.asList(null, null), rows(all, "yrpg_entrydept"));
        assertEquals(Arrays.asList("I9-C2", "I9-D21"), f7(all));
        JSONObject one = file("formdept-pc-row.json");
        // The row configuration clears only the changed row, so row 0 keeps I9-D11 under I9-C1.
        assertEquals(Arrays.asList("I9-D11", null), rows(one, "yrpg_entrydept"));
        assertEquals(Arrays.asList("I9-C1", "I9-C2"), rows(one, "yrpg_entrycompany"));
        assertEquals(Arrays.asList("I9-C2", "I9-D21"), f7(one));
        // With no change given, the F7 on row 0 follows that row's company 90001 rather than the
        // other row's 90002.
        JSONObject row0 = FormCalls.run(PLUGIN, "{form:'yrpg_i9_rowbill', data:{yrpg_expenseentry:["
                + "{yrpg_entrycompany:{id:90001}},{yrpg_entrycompany:{id:90002}}]}, row:{yrpg_expenseentry:0}, f7:'yrpg_entrydept'}");
        assertEquals(Arrays.asList("I9-C1", "I9-D11", "I9-D12"), f7(row0));
    }

    @Test
    void otherFieldKeepsDepartmentAndEmptyCompanyListsEveryOrg() throws Exception {
        // Editing an unrelated field keeps the department, and the F7 stays on I9-C1 and its two
        // departments.
        JSONObject other = head("{yrpg_remark:'x'}");
        assertEquals("I9-D11", num(other.getJSONObject("bill"), "yrpg_dept"));
        assertEquals(Arrays.asList("I9-C1", "I9-D11", "I9-D12"), f7(other));
        // An empty company clears the department and leaves the F7 unfiltered, so YZJ and the orgs
        // of both companies appear.
        JSONObject empty = head("{yrpg_company:''}");
        assertNull(num(empty.getJSONObject("bill"), "yrpg_dept"));
        assertTrue(f7(empty).containsAll(Arrays.asList("YZJ", "I9-C1", "I9-C2", "I9-D11", "I9-D21")));
    }

    @Test
    void formWithoutConfigurationIsLeftAlone() throws Exception {
        // Form yrpg_i9_nofilt has no settings: the company change keeps the department, and the F7
        // lists orgs beyond one company.
        JSONObject r = FormCalls.run(PLUGIN, "{form:'yrpg_i9_nofilt', data:{yrpg_company:{id:90001}, yrpg_dept:{id:90011}},"
                + " change:{yrpg_company:90002}, f7:'yrpg_dept'}");
        assertEquals("I9-D11", num(r.getJSONObject("bill"), "yrpg_dept"));
        assertTrue(f7(r).containsAll(Arrays.asList("YZJ", "I9-C1", "I9-D21")));
    }
}
