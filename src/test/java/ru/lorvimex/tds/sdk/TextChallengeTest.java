/*
 * Runs the code-entry challenge end to end through ChallengeFlow. The main path checks that
 * doChallenge takes over the app's progress view, that the CReq carries the typed code, and that
 * the outcome is Y with the transaction closed afterwards. Other tests cover resend followed by a
 * wrong code, content not signed by the DS CA, and a timeout that is too short. The answer helper
 * is also used by ErrorPathsTest to type a code and press submit.
 */
package ru.lorvimex.tds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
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

import java.time.Duration;

import ru.lorvimex.tds.sdk.ui.activity.TextChallengeActivity;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;

@RunWith(RobolectricTestRunner.class)
public class TextChallengeTest {

    /**
     * Sets the text before the click, so the CReq sent on submit carries the code.
     */
    static void answer(TextChallengeActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.challengeData)).setText(code);
        screen.findViewById(R.id.submitAuthenticationButton).performClick();
    }

    @Test
    public void theRightCodeCompletesWithY() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("text")) {
            // the app shows the progress view, hides it and shows it again: doChallenge takes it over
            ProgressDialog progress = flow.transaction.getProgressView(flow.app);
            progress.show();
            progress.dismiss();
            progress.show();
            TextChallengeActivity screen = flow.start().screen(TextChallengeActivity.class);
            // Main-looper time is moved forward two seconds before the test checks that the app's
            // progress view was hidden.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertFalse(progress.isShowing());
            assertEquals("Code from SMS", ((TextView) screen.findViewById(R.id.challengeInfoLabel)).getText().toString());
            answer(screen, "1234");

            CompletionEvent completion = (CompletionEvent) flow.receiver.await();
            assertEquals("Y", completion.getTransactionStatus());
            assertEquals(flow.transaction.sdkTransactionId, completion.getSDKTransactionID());
            // Index 1 is the CReq sent on submit, and it carries the typed code and counter 001.
            JsonNode creq = flow.acs().creqs.get(1);
            assertEquals("1234", creq.path("challengeDataEntry").asText());
            assertEquals("001", creq.path("sdkCounterStoA").asText());
            assertTrue(flow.until(screen::isFinishing));
            // After completion the transaction is closed, so its getters throw.
            assertThrows(SDKRuntimeException.class, flow.transaction::getAuthenticationRequestParameters);
        }
    }

    @Test
    public void withoutCustomizationTheScreenAndItsOverlayShow() throws Exception {
        // The cast picks the customization constructor with null. The screen and its overlay are
        // still expected to show.
        try (ChallengeFlow flow = new ChallengeFlow((SdkUiCustomization) null)) {
            flow.request.put("script", "text");
            TextChallengeActivity screen = flow.start().screen(TextChallengeActivity.class);
            answer(screen, "1234");
            assertTrue(screen.progressHelper.progressDialog.isShowing());
            assertEquals("Y", ((CompletionEvent) flow.receiver.await()).getTransactionStatus());
        }
    }

    @Test
    public void resendShowsANewScreenAndAWrongCodeCompletesWithN() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("text").start()) {
            TextChallengeActivity first = flow.screen(TextChallengeActivity.class);
            // Resend sends a second CReq that has resendChallenge Y and no code. A new screen
            // replaces the first one.
            first.findViewById(R.id.resendInformationButton).performClick();

            TextChallengeActivity second = flow.screen(TextChallengeActivity.class);
            assertTrue(flow.until(first::isFinishing));
            JsonNode resend = flow.acs().creqs.get(1);
            assertEquals("Y", resend.path("resendChallenge").asText());
            assertFalse(resend.has("challengeDataEntry"));
            assertTrue(((TextView) second.findViewById(R.id.challengeInfoText)).getText().toString().startsWith("A new code was sent"));

            // 9999 is not the accepted code, so the challenge completes with N.
            answer(second, "9999");
            assertEquals("N", ((CompletionEvent) flow.receiver.await()).getTransactionStatus());
        }
    }

    @Test
    public void doChallengeRefusesContentNotSignedByTheDsCa() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("text")) {
            // With signer set to self, start() throws, the receiver gets runtime error 101, and no
            // CReq reaches the ACS.
            flow.request.put("signer", "self");
            assertThrows(SDKRuntimeException.class, flow::start);
            assertEquals("101", ((RuntimeErrorEvent) flow.receiver.outcomes.poll()).getErrorCode());
            assertTrue(flow.acs().creqs.isEmpty());
        }
    }

    @Test
    public void doChallengeRefusesATimeoutUnderFiveMinutes() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("text")) {
            // A timeout of 4 is refused with InvalidInputException and reported as runtime error
            // 201. A following call with 5 still throws, so the failed call leaves the transaction
            // unusable.
            assertThrows(InvalidInputException.class, () -> flow.transaction.doChallenge(flow.app, flow.authenticate(), flow.receiver, 4));
            assertEquals("201", ((RuntimeErrorEvent) flow.receiver.outcomes.poll()).getErrorCode());
            assertThrows(SDKRuntimeException.class, () -> flow.transaction.doChallenge(flow.app, flow.authenticate(), flow.receiver, 5));
        }
    }
}
