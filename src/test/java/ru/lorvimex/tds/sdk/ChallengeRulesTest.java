/*
 * Runs each refusal case through ChallengeFlow: it sets a field under the request's override,
 * starts the challenge, and then compares the protocol error the app receiver got with the Erro
 * message the servers recorded. The override keys 0 and 1 are used for the first and second CRes,
 * with key 1 used together with steps 2.
 */
package ru.lorvimex.tds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbeno.sdk.spec.CompletionEvent;
import com.evbeno.sdk.spec.ErrorMessage;
import com.evbeno.sdk.spec.ProtocolErrorEvent;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lorvimex.tds.sdk.ui.activity.SingleSelectChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.TextChallengeActivity;

/**
 * The rules of the challenge flow: empty answers and the CRes checks per UI type.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeRulesTest {

    /**
     * The receiver got a protocol error with this code and detail, and the SDK posted the same code
     * to the ACS.
     */
    static void assertRefused(ChallengeFlow flow, String code, String detail) throws Exception {
        // The cast fails the test with ClassCastException when the receiver's outcome is anything
        // other than a protocol error.
        ErrorMessage error = ((ProtocolErrorEvent) flow.receiver.await()).getErrorMessage();
        assertEquals(code, error.getErrorCode());
        assertEquals(detail, error.getErrorDetails());
        // The error can reach the servers after the receiver is called, so the test waits up to 10
        // s for it to be recorded.
        assertTrue(flow.until(() -> !flow.acs().errors.isEmpty()));
        JsonNode posted = flow.acs().errors.get(0);
        assertEquals(code, posted.path("errorCode").asText());
        // The posted message must also be an error message for this same transaction, not merely
        // carry the right code.
        assertEquals("Erro", posted.path("messageType").asText());
        assertEquals(flow.transaction.sdkTransactionId, posted.path("sdkTransID").asText());
    }

    @Test
    public void nothingChosenIsSentAsNoEntry() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("single").start()) {
            // Submits with no option checked.
            flow.screen(SingleSelectChallengeActivity.class).submitButton.performClick();
            // Even with nothing chosen the flow completes, here with status N.
            assertEquals("N", ((CompletionEvent) flow.receiver.await()).getTransactionStatus());
            // Index 1 is the CReq sent on submit; index 0 is the one that started the challenge.
            JsonNode creq = flow.acs().creqs.get(1);
            // An empty answer is sent as challengeNoEntry Y, with no challengeDataEntry field at
            // all.
            assertEquals("Y", creq.path("challengeNoEntry").asText());
            assertFalse(creq.has("challengeDataEntry"));
        }
    }

    @Test
    public void aCresWithoutAnElementItsScreenNeedsIsRefused() throws Exception {
        // Each row gives the script, the field nulled in the first CRes, and the field name
        // expected as the error detail. In the html row the detail is acsHtml while the field is
        // acsHTML.
        String[][] cases = {
                {"text", "submitAuthenticationLabel", "submitAuthenticationLabel"},
                {"text", "challengeInfoLabel", "challengeInfoLabel"},
                {"single", "challengeSelectInfo", "challengeSelectInfo"},
                {"oob", "oobContinueLabel", "oobContinueLabel"},
                {"html", "acsHTML", "acsHtml"},
                {"html", "acsUiType", "acsUiType"},
        };
        for (String[] missing : cases) {
            try (ChallengeFlow flow = new ChallengeFlow(missing[0])) {
                // putNull sends the field as JSON null, and the test expects the SDK to treat it
                // as missing, giving code 201.
                flow.request.putObject("override").putObject("0").putNull(missing[1]);
                flow.start();
                assertRefused(flow, "201", missing[2]);
            }
        }
    }

    @Test
    public void aCriticalMessageExtensionIsRefused() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("text")) {
            // A message extension marked critical in the first CRes, expected to be refused with
            // code 202 and its id ext-7 as the detail.
            ObjectNode extension = flow.request.putObject("override").putObject("0").putArray("messageExtension").addObject();
            extension.put("id", "ext-7").put("name", "Loyalty").put("criticalityIndicator", true).putObject("data").put("points", "10");
            flow.start();
            assertRefused(flow, "202", "ext-7");
        }
    }

    @Test
    public void aCresThatChangesTheUiTypeIsRefused() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("text")) {
            // steps 2 produces a second CRes, and override 1 gives that CRes acsUiType 02, a
            // single-select type, while the first stays text.
            flow.request.put("steps", 2).putObject("override").putObject("1").put("acsUiType", "02");
            flow.start();
            TextChallengeActivity screen = flow.screen(TextChallengeActivity.class);
            // Answering the first screen sends the CReq whose reply carries the changed type.
            TextChallengeTest.answer(screen, "1234");
            assertRefused(flow, "203", "acsUiType");
            // After the refusal the open text screen also has to close.
            assertTrue(flow.until(screen::isFinishing));
        }
    }
}
