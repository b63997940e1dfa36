/*
 * Tests the conversions from a risk, and from a risk warning, into a risk work order. From a risk,
 * the order carries the risk id in riskidlong and the risk's duty organization as its responsible
 * department. From a warning, riskeventidlong holds the warning id, and riskidlong holds the
 * linked risk or stays null when the warning has none.
 */
package kd.data.rsa.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.data.rsa.formplugin.RsaTestBase;

class ConvertToWorkTest extends RsaTestBase {

    @Test
    void riskBecomesWorkOrderWithRiskId() {
        long riskId = save("rsa_risk", "name", "资金风险", "dutyorg", rootOrgId);

        List<DynamicObject> works = Host.convert("rsa_risk", "rsa_riskwork", Collections.singletonList(riskId));

        assertEquals(1, works.size());
        assertEquals(riskId, works.get(0).get("riskidlong"));
        assertEquals(rootOrgId, works.get(0).get("responsibledep_id"));
    }

    @Test
    void eventBecomesWorkOrderWithEventAndRiskIds() {
        long riskId = save("rsa_risk", "name", "资金风险", "dutyorg", rootOrgId);
        long withRisk = save("rsa_riskevent", "name", "预警1", "risk", riskId);
        // A warning saved without a risk, to check the null case.
        long withoutRisk = save("rsa_riskevent", "name", "预警2");

        DynamicObject work = Host.convert("rsa_riskevent", "rsa_riskwork", Collections.singletonList(withRisk)).get(0);
        assertEquals(riskId, work.get("riskidlong"));
        assertEquals(withRisk, work.get("riskeventidlong"));

        DynamicObject orphan = Host.convert("rsa_riskevent", "rsa_riskwork", Collections.singletonList(withoutRisk)).get(0);
        assertNull(orphan.get("riskidlong"));
        assertEquals(withoutRisk, orphan.get("riskeventidlong"));
    }
}
