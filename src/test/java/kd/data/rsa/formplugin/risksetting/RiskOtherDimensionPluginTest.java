/*
 * Checks that opening the other-dimension form with a JSON map parameter builds one custom panel.
 * Each map entry becomes one item whose label is the key and whose locked field shows the value as
 * its empty-tip. A missing or empty map builds no custom controls.
 */
package kd.data.rsa.formplugin.risksetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.data.rsa.formplugin.RsaTestBase;

class RiskOtherDimensionPluginTest extends RsaTestBase {

    @Test
    @SuppressWarnings("unchecked")
    void oneLockedFieldPerLabel() {
        // The otherdimension parameter is a JSON object from label to value, so the two entries
        // here should give two items.
        IFormView view = Host.openForm("rsa_otherdimension",
                Collections.singletonMap("otherdimension", "{\"区域\":\"华东\",\"产品\":\"A类\"}"));

        List<Map<String, Object>> metas = Host.customControlMetas(view);
        assertEquals(1, metas.size());
        assertEquals("contentpanel", metas.get(0).get("id"));
        Map<String, String> tipByLabel = new HashMap<>();
        Set<Object> keys = new HashSet<>();
        // Each item must be locked in the listed states, and its nested field must repeat the
        // item's key; the field's lockedemptytip carries the value shown for the label.
        for (Map<String, Object> item : (List<Map<String, Object>>) metas.get(0).get("items")) {
            assertEquals("new,edit,view,submit,audit", item.get("lock"));
            Map<String, Object> field = (Map<String, Object>) item.get("field");
            assertEquals(item.get("key"), field.get("key"));
            keys.add(item.get("key"));
            tipByLabel.put((String) item.get("name"), (String) field.get("lockedemptytip"));
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("区域", "华东");
        expected.put("产品", "A类");
        assertEquals(expected, tipByLabel);
        // Keys are numbered from zero, one per JSON entry. The test compares sets, so it does not
        // check the order of the entries.
        assertEquals(new HashSet<>(Arrays.asList("key_autotext0", "key_autotext1")), keys);
    }

    @Test
    void noOrEmptyParamAddsNoControls() {
        // Both a null parameter map and an empty JSON object "{}" must yield no control metadata
        // at all.
        assertTrue(Host.customControlMetas(Host.openForm("rsa_otherdimension", null)).isEmpty());
        assertTrue(Host.customControlMetas(Host.openForm("rsa_otherdimension",
                Collections.singletonMap("otherdimension", "{}"))).isEmpty());
    }
}
