/*
 * Tests the weight-setting dialog, opened with a score-sum way and a JSON array of weights. Way
 * "1" fills per-user rows from evalUserId, and way "4" fills per-org-type rows from orgType;
 * evalWeight fills each row's weight. OK returns the rows as a JSON string only when the weights
 * total exactly 100. Cancel or close returns the original string unchanged. Bad input shows one
 * init-failure message and leaves OK inert.
 */
package kd.data.rsa.formplugin.risksetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.data.rsa.formplugin.RsaTestBase;

class WeightSettingFormPluginTest extends RsaTestBase {

    /**
     * The single message expected for each input the dialog cannot start from.
     */
    private static final String INIT_FAILED = "初始化失败。";

    /**
     * Both parameters are put even when null, so the bad-input test can cover a missing value.
     */
    private static IFormView open(String scoreSumWay, String weightJson) {
        Map<String, Object> params = new HashMap<>();
        params.put("scoresumway", scoreSumWay);
        params.put("weightJson", weightJson);
        return Host.openForm("rsa_weightsetting", params);
    }

    private static DynamicObjectCollection rows(IFormView view) {
        return view.getModel().getEntryEntity("entryentity");
    }

    @Test
    void personWeightsFillRowsAndOkReturnsThem() {
        long other = save("bos_user", "number", "u2", "name", "张三");
        // Two users weighted 60 and 40, totalling 100, so OK below succeeds.
        IFormView view = open("1", "[{\"evalUserId\":" + userId + ",\"evalWeight\":60},"
                + "{\"evalUserId\":" + other + ",\"evalWeight\":40}]");

        DynamicObjectCollection rows = rows(view);
        assertEquals(2, rows.size());
        assertEquals(userId, rows.get(0).getLong("user_id"));
        assertEquals(other, rows.get(1).getLong("user_id"));
        assertEquals(60, rows.get(0).getInt("weight"));
        // In person mode the second row's key is "1".
        assertEquals("1", rows.get(1).getString("key"));

        Host.click(view, "btnok");
        // Return data is a JSON string holding one object per row, in row order, with the same
        // field names as the input.
        JSONArray back = JSON.parseArray((String) Host.returnData(view));
        assertEquals(userId, back.getJSONObject(0).getLongValue("evalUserId"));
        assertEquals(60, back.getJSONObject(0).getIntValue("evalWeight"));
        assertEquals(other, back.getJSONObject(1).getLongValue("evalUserId"));
        assertEquals(40, back.getJSONObject(1).getIntValue("evalWeight"));
        assertTrue(Host.isClosed(view));
        // A valid OK closes the dialog without showing any message.
        assertTrue(Host.messages(view).isEmpty());
    }

    @Test
    void deptWeightsMustTotalHundred() {
        IFormView view = open("4", "[{\"orgType\":\"1\",\"evalWeight\":70},{\"orgType\":\"2\",\"evalWeight\":30}]");
        // In org mode the second row's org takes the orgType "2".
        assertEquals("2", rows(view).get(1).getString("org"));
        assertEquals("2", rows(view).get(0).getString("key"));

        // 权重留空按默认值 0 计
        Host.setValue(view, "weight", null, 1);
        // Totals traced: 70+0 = 70 and then 50+30 = 80 fall short of 100, and 80+30 = 110 goes
        // over. This gives the three errors in order; none of them closes the view or sets return
        // data.
        Host.click(view, "btnok");
        Host.setValue(view, "weight", 30, 1);
        Host.setValue(view, "weight", 50, 0);
        Host.click(view, "btnok");
        Host.setValue(view, "weight", 80, 0);
        Host.click(view, "btnok");
        assertEquals(Arrays.asList("评估权重的总值未达到100%，请重新填写。", "评估权重的总值未达到100%，请重新填写。",
                "评估权重的总值已超过100%，请重新填写。"),
                Host.messages(view, "error"));
        assertFalse(Host.isClosed(view));
        assertNull(Host.returnData(view));

        // 70+30 is exactly 100, so this OK passes and returns the org types with their weights.
        Host.setValue(view, "weight", 70, 0);
        Host.setValue(view, "weight", 30, 1);
        Host.click(view, "btnok");
        JSONArray back = JSON.parseArray((String) Host.returnData(view));
        assertEquals("1", back.getJSONObject(0).getString("orgType"));
        assertEquals(70, back.getJSONObject(0).getIntValue("evalWeight"));
        assertEquals("2", back.getJSONObject(1).getString("orgType"));
        assertEquals(30, back.getJSONObject(1).getIntValue("evalWeight"));
        assertTrue(Host.isClosed(view));
    }

    @Test
    void cancelOrCloseReturnsOriginalWeights() {
        String json = "[{\"orgType\":\"1\",\"evalWeight\":100}]";
        IFormView cancelled = open("4", json);
        // The edit to 20 is dropped. Cancel returns the exact original string rather than one
        // rebuilt from the rows.
        Host.setValue(cancelled, "weight", 20, 0);
        Host.click(cancelled, "btncancel");
        assertEquals(json, Host.returnData(cancelled));
        assertTrue(Host.isClosed(cancelled));

        IFormView closed = open("4", json);
        Host.setValue(closed, "weight", 20, 0);
        // Closing without a button also returns the original string.
        Host.closeChild(closed, null);
        assertEquals(json, Host.returnData(closed));
    }

    @Test
    void badInputShowsInitFailureAndOkDoesNothing() {
        // Four bad inputs: no score-sum way, no weights, unparsable JSON and an empty array. Each
        // must give exactly one init-failure message and no rows.
        List<IFormView> views = Arrays.asList(open(null, "[{\"orgType\":\"1\",\"evalWeight\":100}]"),
                open("4", null), open("4", "not json"), open("4", "[]"));
        for (IFormView view : views) {
            assertEquals(Collections.singletonList(INIT_FAILED), Host.messages(view));
            assertTrue(rows(view).isEmpty());
            // OK after a failed init neither closes the view nor adds a second message.
            Host.click(view, "btnok");
            assertFalse(Host.isClosed(view));
            assertEquals(1, Host.messages(view).size());
        }
    }
}
