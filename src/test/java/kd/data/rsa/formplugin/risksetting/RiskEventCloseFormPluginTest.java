/*
 * Checks that the rsa_closeevent and rsa_closework dialogs behave the same: given a pkid parameter
 * and a typed explanation, OK closes the view and hands both values back to the caller as a map.
 */
package kd.data.rsa.formplugin.risksetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.data.rsa.formplugin.RsaTestBase;

class RiskEventCloseFormPluginTest extends RsaTestBase {

    // No in-build plug-in opens these dialogs: assert on the data returned to the parent.
    @Test
    void okReturnsExplanationAndPkidOfBothForms() {
        // The form id is used as the assertion message, so a failure names the dialog that broke.
        for (String form : new String[]{"rsa_closeevent", "rsa_closework"}) {
            IFormView view = Host.openForm(form, Collections.singletonMap("pkid", "[11,12]"));
            Host.setValue(view, "closeexplain", "已整改");
            Host.click(view, "btnok");

            Map<?, ?> data = (Map<?, ?>) Host.returnData(view);
            assertEquals("已整改", data.get("closeexplain"), form);
            assertEquals("[11,12]", data.get("pkid"), form);
            assertTrue(Host.isClosed(view), form);
        }
    }
}
