/*
 * Tests the early-warning handler for risk warnings. With a receiver type, it returns a message
 * whose content link is built from the rsa.domain.url property and marks the warning sent. With no
 * receiver types, it returns no message and leaves the send status at "0".
 */
package kd.data.rsa.formplugin.earlywarming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.warn.EarlyWarnMessageInfo;
import kd.bos.host.Host;
import kd.data.rsa.formplugin.RsaTestBase;

class RSAMessageHandlingPluginTest extends RsaTestBase {

    private static final String HANDLER = RSAMessageHandlingPlugin.class.getName();

    @Test
    void warningMarksEventSentAndLinksToIt() {
        long eventId = save("rsa_riskevent", "name", "预警1");
        DynamicObject row = load(eventId, "rsa_riskevent");

        // Cleared in the finally block so the property cannot reach other tests, even if the
        // handler throws.
        System.setProperty("rsa.domain.url", "http://rsa.test/app");
        EarlyWarnMessageInfo message;
        try {
            message = Host.runEarlyWarning(HANDLER, row, Collections.singletonList("user"));
        } finally {
            System.clearProperty("rsa.domain.url");
        }

        // The link is the property value followed by the index page with formId and pkId
        // parameters.
        assertEquals("http://rsa.test/app/index.html?formId=rsa_riskevent&pkId=" + eventId, message.getContentUrl());
        assertEquals("1", load(eventId, "rsa_riskevent").getString("sendstatus"));
    }

    @Test
    void noReceiverTypesGivesNoMessage() {
        long eventId = save("rsa_riskevent", "name", "预警1");

        assertNull(Host.runEarlyWarning(HANDLER, load(eventId, "rsa_riskevent"), Collections.emptyList()));
        assertEquals("0", load(eventId, "rsa_riskevent").getString("sendstatus"));
    }
}
