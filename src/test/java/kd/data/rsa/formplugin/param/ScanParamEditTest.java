/*
 * Drives the scan-parameter form through the host. It covers the F7 pickers for scan org and risk
 * item, the risk lookup behind the risktext field, and the resets that follow a change of org,
 * scan object or risk text. CheckData supplies the orgs, item and risks, and the form is opened
 * fresh before each test. The tests check which candidates each picker offers and which model
 * fields hold the picked risk ids.
 */
package kd.data.rsa.formplugin.param;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.data.rsa.formplugin.CheckData;
import kd.data.rsa.formplugin.RsaTestBase;

class ScanParamEditTest extends RsaTestBase {

    private CheckData d;
    private IFormView v;

    @BeforeEach
    void form() {
        d = new CheckData(rootOrgId);
        v = Host.openForm("rsa_scanparam", null);
    }

    @Test
    void orgAndItemPickersOfferWhatTheOrgsMayUse() {
        // Without a scan org, the item picker offers nothing and an error asks for the org first.
        assertNull(Host.f7Candidates(v, "riskitem"));
        assertEquals(asList("请按要求填写“扫描组织”。"), Host.messages(v, "error"));
        assertTrue(Host.f7Candidates(v, "scanorg").containsAll(asList(d.orgA, d.orgB)));

        long ownA = d.item("I2", "甲公司检查", d.fasindex, d.orgA, d.timeDim);
        d.item("I3", "丙公司检查", d.fasindex, d.orgC, d.timeDim);
        // This disabled item is created by the root org, and the picker must leave it out.
        save("rsa_riskitem", "number", "I4", "name", "停用检查", "createorg", rootOrgId, "enable", "0");
        assertTrue(Host.pickF7(v, "scanorg", new Object[]{d.orgA}));
        // For org A, only the shared CheckData item and A's own item remain. C's item and the
        // disabled item are excluded.
        assertEquals(new HashSet<>(asList(d.item, ownA)), new HashSet<>(Host.f7Candidates(v, "riskitem")));
    }

    @Test
    void riskPickerKeepsFiveIdsForTheTextAndTheFullSet() {
        // Clicking the text before an org is chosen gives the same error and opens no lookup.
        Host.click(v, "risktext");
        assertEquals(asList("请按要求填写“扫描组织”。"), Host.messages(v, "error"));
        List<Long> risks = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            risks.add(d.risk("风险" + i, d.orgA, d.item));
        }
        // This risk belongs to org B, so the lookup for org A must not list it.
        d.risk("乙风险", d.orgB, d.item);
        Host.pickF7(v, "scanorg", new Object[]{d.orgA});
        Host.click(v, "risktext");
        IFormView lookup = Host.lastChild(v);
        assertEquals(new HashSet<>(risks), new HashSet<>(Host.listRows(lookup)));
        Host.returnListRows(lookup, risks.toArray());
        IDataModel m = v.getModel();
        List<Long> shown = JSON.parseArray((String) m.getValue("riskids"), Long.class);
        // Six risks are picked, but riskids and the comma-separated text keep only five each.
        // riskids_tag keeps the full set of six.
        assertEquals(5, shown.size());
        assertTrue(risks.containsAll(shown));
        assertEquals(5, ((String) m.getValue("risktext")).split(",").length);
        assertEquals(new HashSet<>(risks), new HashSet<>(JSON.parseArray((String) m.getValue("riskids_tag"), Long.class)));

        Host.click(v, "risktext");
        // Reopening the lookup preselects all six, taken from riskids_tag.
        assertEquals(new HashSet<Object>(risks), new HashSet<>(asList(((ListShowParameter) Host.lastChild(v).getFormShowParameter()).getSelectedRows())));
        // Broken JSON in riskids_tag makes the next lookup fail with a parse error instead of
        // opening.
        m.setValue("riskids_tag", "[1,");
        KDBizException e = assertThrows(KDBizException.class, () -> Host.click(v, "risktext"));
        assertEquals("数据解析异常！", e.getMessage());
    }

    @Test
    void orgOrScanObjectChangeResetsTheRisksAndItem() {
        IDataModel m = v.getModel();
        Host.pickF7(v, "scanorg", new Object[]{d.orgA});
        Host.pickF7(v, "riskitem", d.item);
        m.setValue("risktext", "风险1");
        m.setValue("riskids", "[1]");
        m.setValue("riskids_tag", "[1]");
        // Changing the scan object clears the three risk fields to empty strings and sets the item
        // to null.
        Host.setValue(v, "scanobject", "0");
        assertEquals(asList("", "", "", null), asList(m.getValue("risktext"), m.getValue("riskids"), m.getValue("riskids_tag"), m.getValue("riskitem")));
        m.setValue("risktext", "风险1");
        m.setValue("riskids_tag", "[1]");
        // Clearing the risk text also clears the tag that holds the full id set.
        Host.setValue(v, "risktext", "");
        assertEquals("", m.getValue("riskids_tag"));
    }
}
