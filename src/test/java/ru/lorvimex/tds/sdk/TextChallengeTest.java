package ru.lorvimex.tds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.evbeno.sdk.spec.CompletionEvent;
import com.evbeno.sdk.spec.InvalidInputException;
import com.evbeno.sdk.spec.RuntimeErrorEvent;
import com.evbeno.sdk.spec.SDKRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lorvimex.tds.sdk.ui.activity.TextChallengeActivity;

@RunWith(RobolectricTestRunner.class)
public class TextChallengeTest {

    static void answer(TextChallengeActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.challengeData)).setText(code);
        screen.findViewById(R.id.submitAuthenticationButton).performClick();
    }

    @Test
    public void theRightCodeCompletesWithY() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("text").start()) {
            TextChallengeActivity screen = flow.screen(TextChallengeActivity.class);
            assertEquals("Code from SMS", ((TextView) screen.findViewById(R.id.challengeInfoLabel)).getText().toString());
            answer(screen, "1234");

            CompletionEvent completion = (CompletionEvent) flow.receiver.await();
            assertEquals("Y", completion.getTransactionStatus());
            assertEquals(flow.transaction.sdkTransactionId, completion.getSDKTransactionID());
            JsonNode creq = flow.acs().creqs.get(1);
            assertEquals("1234", creq.path("challengeDataEntry").asText());
            assertEquals("001", creq.path("sdkCounterStoA").asText());
            assertTrue(flow.until(screen::isFinishing));
            assertThrows(SDKRuntimeException.class, flow.transaction::getAuthenticationRequestParameters);
        }
    }

    @Test
    public void resendShowsANewScreenAndAWrongCodeCompletesWithN() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("text").start()) {
            TextChallengeActivity first = flow.screen(TextChallengeActivity.class);
            first.findViewById(R.id.resendInformationButton).performClick();

            TextChallengeActivity second = flow.screen(TextChallengeActivity.class);
            assertTrue(flow.until(first::isFinishing));
            JsonNode resend = flow.acs().creqs.get(1);
            assertEquals("Y", resend.path("resendChallenge").asText());
            assertFalse(resend.has("challengeDataEntry"));
            assertTrue(((TextView) second.findViewById(R.id.challengeInfoText)).getText().toString().startsWith("A new code was sent"));

            answer(second, "9999");
            assertEquals("N", ((CompletionEvent) flow.receiver.await()).getTransactionStatus());
        }
    }

    @Test
    public void doChallengeRefusesContentNotSignedByTheDsCa() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("text")) {
            flow.request.put("signer", "self");
            assertThrows(SDKRuntimeException.class, flow::start);
            assertEquals("101", ((RuntimeErrorEvent) flow.receiver.outcomes.poll()).getErrorCode());
            assertTrue(flow.acs().creqs.isEmpty());
        }
    }

    @Test
    public void doChallengeRefusesATimeoutUnderFiveMinutes() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("text")) {
            assertThrows(InvalidInputException.class, () -> flow.transaction.doChallenge(flow.app, flow.authenticate(), flow.receiver, 4));
            assertEquals("201", ((RuntimeErrorEvent) flow.receiver.outcomes.poll()).getErrorCode());
            assertThrows(SDKRuntimeException.class, () -> flow.transaction.doChallenge(flow.app, flow.authenticate(), flow.receiver, 5));
        }
    }
}
