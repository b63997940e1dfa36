/*
 * Opens stored risk levels and checks which apprange options the form disables: an option is
 * disabled only when the level has chosen it and a bill of a kind tied to that option refers to
 * the level. Each test stores a level and its referencing bills, then reads option states through
 * disabled.
 */
package kd.data.rsa.formplugin.risksetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.data.rsa.formplugin.RsaTestBase;

class RiskLevelEditTest extends RsaTestBase {

    /**
     * apprange is a comma-joined list of option values, and the number is built from it so each
     * range string gives its own level number.
     */
    private static long level(String appRange) {
        return save("rsa_risklevel", "number", "L" + appRange, "name", "高", "apprange", appRange);
    }

    /** Values of the apprange options the opened risk level shows disabled. */
    private static Set<String> disabled(long levelId) {
        IFormView view = Host.openBill("rsa_risklevel", levelId, null);
        MulComboEdit edit = view.getControl("apprange");
        // A level with a range must always show three options; only disabled ones are collected.
        assertEquals(3, edit.getComboItems().size());
        Set<String> out = new TreeSet<>();
        for (ComboItem item : edit.getComboItems()) {
            if (item.isDisable()) out.add(item.getValue());
        }
        return out;
    }

    @Test
    void rangeInUseByWorkOrderIsDisabled() {
        // A work order reference disables option 2 alone, though all three are chosen.
        long id = level("0,1,2");
        save("rsa_riskwork", "billno", "W1", "risklevelid", id);
        assertEquals(new TreeSet<>(Collections.singleton("2")), disabled(id));
    }

    @Test
    void optionDisabledOnlyWhereChosenAndReferenced() {
        long byRiskAndEvent = level("0,1");
        save("rsa_risk", "billno", "R1", "risklevel", byRiskAndEvent);
        save("rsa_riskevent", "billno", "E1", "risklevel", byRiskAndEvent);
        save("rsa_riskwork", "billno", "W1", "risklevelid", byRiskAndEvent); // "2" not chosen
        assertEquals(new TreeSet<>(Arrays.asList("0", "1")), disabled(byRiskAndEvent));

        long byMatrix = level("0,2");
        save("rsa_risklevelevacriteria", "number", "M1", "risklevelid", byMatrix);
        save("rsa_riskevent", "billno", "E2", "risklevel", level("1")); // another level's reference
        assertEquals(new TreeSet<>(Collections.singleton("0")), disabled(byMatrix));

        long unused = level("0,1,2");
        assertTrue(disabled(unused).isEmpty());
    }

    @Test
    void noRangeLeavesComboUntouched() {
        // A level saved without apprange shows an empty combo even though a risk refers to it.
        long id = save("rsa_risklevel", "number", "L", "name", "低");
        save("rsa_risk", "billno", "R1", "risklevel", id);
        MulComboEdit edit = Host.openBill("rsa_risklevel", id, null).getControl("apprange");
        assertTrue(edit.getComboItems().isEmpty());
    }
}
