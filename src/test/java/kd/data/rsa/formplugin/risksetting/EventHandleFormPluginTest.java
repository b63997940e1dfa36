/*
 * Tests the risk event handling dialog. The static openHandle checks the user's permission on the
 * given org, then opens rsa_eventhandle modally with the selected event ids. On OK the dialog
 * checks status and remark, then writes the new status and one remark row to each stored event.
 * Some tests log in an ordinary user with a grant on the root org or on another org. Others open
 * the dialog directly with an eventid parameter.
 */
package kd.data.rsa.formplugin.risksetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.data.rsa.formplugin.RsaTestBase;

class EventHandleFormPluginTest extends RsaTestBase {

    /**
     * Permission item granted on rsa_riskevent. openHandle lets the dialog open only when the user
     * holds it on the org passed in.
     */
    private static final String PERM_ITEM = "2POLOK68KK/R";

    /** The list plug-ins that call openHandle are not in the build: an in-build plug-in on a view stands in. */
    private static AbstractFormPlugin opener() {
        // The first plug-in of an opened rsa_closeevent form serves as the caller of openHandle.
        // The tests read shown forms and messages from its view.
        return ((FormView) Host.openForm("rsa_closeevent", null)).getPlugins().get(0);
    }

    private long event(String status) {
        // The bill number is built from the status, for example "0" gives "E0". A test therefore
        // creates at most one event per status.
        return save("rsa_riskevent", "billno", "E" + status, "org", rootOrgId, "status", status);
    }

    @Test
    void grantedUserMarksEventsProcessed() {
        long user = save("bos_user", "number", "u1", "name", "张三", "issuperuser", false);
        PermissionServiceHelper.grant(user, rootOrgId, "rsa_riskevent", PERM_ITEM, false);
        Host.login(user, rootOrgId);
        long e1 = event("0");
        long e2 = event("2");
        AbstractFormPlugin opener = opener();
        // An empty selection opens no form and shows no message.
        EventHandleFormPlugin.openHandle(new Object[0], opener, "process", rootOrgId);
        assertTrue(Host.shownForms(opener.getView()).isEmpty());
        assertTrue(Host.messages(opener.getView()).isEmpty());

        EventHandleFormPlugin.openHandle(new Object[]{e1, e2}, opener, "process", rootOrgId);
        FormShowParameter shown = Host.shownForms(opener.getView()).get(0);
        assertEquals("rsa_eventhandle", shown.getFormId());
        // Ids travel as one comma-joined string, in selection order.
        assertEquals(e1 + "," + e2, shown.getCustomParam("eventid"));
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("process", shown.getCloseCallBack().getActionId());

        IFormView dialog = Host.lastChild(opener.getView());
        // Ticking status with a remark is the valid case. Both events then go to status "1", each
        // with one remark row recording the logged-in user.
        Host.setValue(dialog, "status", true);
        Host.setValue(dialog, "remark", "已核实");
        Host.click(dialog, "btnok");

        assertEquals("btnok", Host.returnData(dialog));
        assertTrue(Host.isClosed(dialog));
        for (long id : new long[]{e1, e2}) {
            DynamicObject saved = load(id, "rsa_riskevent");
            assertEquals("1", saved.getString("status"));
            DynamicObjectCollection remarks = saved.getDynamicObjectCollection("remarkentryentity");
            assertEquals(1, remarks.size());
            assertEquals("1", remarks.get(0).getString("remarkstatus"));
            assertEquals("已核实", remarks.get(0).getString("processremark"));
            assertEquals(user, remarks.get(0).getLong("remarkuser_id"));
        }
    }

    @Test
    void userWithoutGrantOnOrgIsRefused() {
        long otherOrg = save("bos_org", "number", "o2", "name", "分部");
        long user = save("bos_user", "number", "u1", "name", "张三", "issuperuser", false);
        PermissionServiceHelper.grant(user, otherOrg, "rsa_riskevent", PERM_ITEM, false);
        Host.login(user, rootOrgId);
        AbstractFormPlugin opener = opener();

        // The user holds the item, but only on otherOrg. The check against rootOrgId fails, so a
        // tip is shown and no dialog opens.
        EventHandleFormPlugin.openHandle(new Object[]{event("0")}, opener, "process", rootOrgId);

        assertEquals(Collections.singletonList("无状态标注权限"), Host.messages(opener.getView(), "tip"));
        assertTrue(Host.shownForms(opener.getView()).isEmpty());
    }

    @Test
    void processTickedMarksInProgressOncePerEvent() {
        long open = event("0");
        // The same id appears twice, yet the event gets only one remark row, so duplicate ids are
        // processed once.
        IFormView dialog = Host.openForm("rsa_eventhandle", Collections.singletonMap("eventid", open + "," + open));
        // Ticking process instead of status sets the event and its remark row to "2".
        Host.setValue(dialog, "process", true);
        Host.setValue(dialog, "remark", "跟进中");
        Host.click(dialog, "btnok");

        DynamicObject saved = load(open, "rsa_riskevent");
        assertEquals("2", saved.getString("status"));
        assertEquals(1, saved.getDynamicObjectCollection("remarkentryentity").size());
        assertEquals("2", saved.getDynamicObjectCollection("remarkentryentity").get(0).getString("remarkstatus"));
    }

    @Test
    void noStatusOrEmptyRemarkIsRefused() {
        long id = event("0");
        IFormView dialog = Host.openForm("rsa_eventhandle", Collections.singletonMap("eventid", String.valueOf(id)));
        // The first OK has a remark but no status. The second has a status but an empty remark.
        // Each is refused with its own tip, in that order, and the dialog stays open with the
        // event still at "0".
        Host.setValue(dialog, "remark", "说明");
        Host.click(dialog, "btnok");
        Host.setValue(dialog, "remark", "");
        Host.setValue(dialog, "status", true);
        Host.click(dialog, "btnok");

        assertEquals(Arrays.asList("请按要求选择处理状态。", "请按要求填写备注说明。"), Host.messages(dialog, "tip"));
        assertFalse(Host.isClosed(dialog));
        assertEquals("0", load(id, "rsa_riskevent").getString("status"));
    }
}
