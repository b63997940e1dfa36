/*
 * Checks the rsa_riskitem list: the filter applied when the list is opened from a risk check with
 * an org, and the rules the category tree toolbar and the new operation follow.
 */
package kd.data.rsa.formplugin.risksetting;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.data.rsa.formplugin.RsaTestBase;

class RiskItemListTest extends RsaTestBase {

    @Test
    void openedFromACheckSummaryItListsTheOrgsEnabledItems() {
        long east = save("bos_org", "number", "e", "name", "华东", "parent", rootOrgId);
        long item = save("rsa_riskitem", "number", "I1", "org", east);
        save("rsa_riskitem", "number", "I2", "org", east, "enable", "0");
        save("rsa_riskitem", "number", "I3", "org", rootOrgId);
        Map<String, Object> params = new HashMap<>();
        params.put("riskCheckForm", "riskCheckForm");
        params.put("orgId", String.valueOf(east));

        IFormView list = Host.openList("rsa_riskitem", params);
        assertEquals(asList(item), Host.listRows(list));
        assertEquals(3, Host.listRows(Host.openList("rsa_riskitem", null)).size());
    }

    @Test
    void treeToolbarEditAndNewFollowTheCategoryRules() {
        long finance = save("rsa_riskgroup", "number", "G1", "name", "财务", "longnumber", "G1");
        long tax = save("rsa_riskgroup", "number", "G2", "name", "税务", "longnumber", "G2");
        long item = save("rsa_riskitem", "number", "I1", "group", finance);
        IFormView list = Host.openList("rsa_riskitem", null);

        // With no node picked the root is current, so edit is refused and new fails asking for a
        // category; the two tips are recorded in that order.
        Host.treeToolbarClick(list, "btnedit");
        assertFalse(Host.invokeOperation(list, "new").isSuccess());
        assertEquals(asList("不允许编辑根节点", "请选择风险类别"), Host.messages(list, "tip"));

        Host.treeNodeClick(list, String.valueOf(finance));
        assertEquals(asList(item), Host.listRows(list));
        // finance holds I1 and opens in view status; tax holds nothing and opens for edit with
        // custom parameter table set to t_rsa_riskgroup.
        Host.treeToolbarClick(list, "btnedit");
        Host.treeNodeClick(list, String.valueOf(tax));
        Host.treeToolbarClick(list, "btnedit");
        FormShowParameter referenced = Host.shownForms(list).get(0);
        assertEquals("rsa_riskgroup", referenced.getFormId());
        assertEquals(OperationStatus.VIEW, ((BillShowParameter) referenced).getStatus());
        assertEquals(OperationStatus.EDIT, ((BillShowParameter) Host.shownForms(list).get(1)).getStatus());
        assertEquals("t_rsa_riskgroup", Host.shownForms(list).get(1).getCustomParam("table"));

        // Once a category is selected, new succeeds and opens a risk item as the third shown form.
        assertTrue(Host.invokeOperation(list, "new").isSuccess());
        assertEquals("rsa_riskitem", Host.shownForms(list).get(2).getFormId());
    }
}
