/*
 * Checks the rsa_exelog list's preset filters. Opened through a check form's checklog button, it
 * presets the check's time type and no org, and lists the log record in storage. Opened on its
 * own, it presets the root org and no time type.
 */
package kd.data.rsa.formplugin.risksetting;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.orm.datastore.MemoryStore;
import kd.data.rsa.formplugin.CheckData;
import kd.data.rsa.formplugin.RsaTestBase;

class RiskExeLogListTest extends RsaTestBase {

    /**
     * Returns null when the list has no such column, so the comparison below fails instead of
     * throwing.
     */
    private static Object defaults(IFormView list, String field) {
        for (FilterColumn c : Host.filterColumns(list)) {
            if (field.equals(c.getFieldName())) {
                return c.getDefaultValues();
            }
        }
        return null;
    }

    @Test
    void logListOpenedFromTheCheckPresetsItsFilters() {
        CheckData d = new CheckData(rootOrgId);
        d.value(d.orgA, "bd_period", d.period, 90, d.orgA);
        IFormView check = d.form(",bd_period,", d.orgA);
        Host.pickF7(check, "riskcheckitem", new Object[]{d.item});
        Host.invokeOperation(check, "check");
        // CheckData.poll must return 100 before the log list is opened.
        assertEquals(100, CheckData.poll(check));
        Host.click(check, "checklog");
        IFormView list = Host.lastChild(check);
        assertEquals(asList(Collections.emptyList(), asList("bd_period")), asList(defaults(list, "org.id"), defaults(list, "timetype")));
        assertEquals(new HashSet<>(asList(MemoryStore.all("rsa_exelog").get(0).getPkValue())), new HashSet<>(Host.listRows(list)));

        IFormView plain = Host.openList("rsa_exelog", null);
        assertEquals(asList(asList(String.valueOf(rootOrgId)), Collections.emptyList()), asList(defaults(plain, "org.id"), defaults(plain, "timetype")));
    }
}
