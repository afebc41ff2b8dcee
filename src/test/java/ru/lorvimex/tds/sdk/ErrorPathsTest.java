/*
 * Drives ChallengeFlow runs that end in errors and checks what the app's receiver, the ACS and the
 * screens see. Options are set on flow.request or on the transaction before start(). The test then
 * awaits the receiver's outcome: a ProtocolErrorEvent, a RuntimeErrorEvent with its code, or the
 * timed-out result. The error messages recorded by flow.acs() show whether the SDK reported the
 * failure back to the ACS. The last test swaps the static Logger facade and restores it in
 * finally, because every test in the process shares it.
 */
package ru.lorvimex.tds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evbeno.sdk.spec.ErrorMessage;
import com.evbeno.sdk.spec.ProtocolErrorEvent;
import com.evbeno.sdk.spec.RuntimeErrorEvent;
import com.evbeno.sdk.spec.SDKRuntimeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.lorvimex.tds.sdk.log.LogLevel;
import ru.lorvimex.tds.sdk.log.Logger;
import ru.lorvimex.tds.sdk.log.LoggerFacade;
import ru.lorvimex.tds.sdk.ui.activity.TextChallengeActivity;

@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest {

    @Test
    public void anErrorMessageFromTheAcsIsReportedAndClosesTheScreen() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("text")) {
            flow.request.put("acsErrorAt", 1);
            TextChallengeActivity screen = flow.start().screen(TextChallengeActivity.class);
            // Submits a code on the first screen, so the error from the ACS arrives while the
            // challenge is running.
            TextChallengeTest.answer(screen, "1234");

            // The event passes on the ACS's code, description and details together with the SDK
            // transaction id. After it, the screen finishes and the transaction is closed.
            ProtocolErrorEvent event = (ProtocolErrorEvent) flow.receiver.await();
            ErrorMessage error = event.getErrorMessage();
            assertEquals(flow.transaction.sdkTransactionId, event.getSDKTransactionID());
            assertEquals("305", error.getErrorCode());
            assertEquals("Transaction data not valid", error.getErrorDescription());
            assertEquals("Card is blocked", error.getErrorDetails());
            assertTrue(flow.until(screen::isFinishing));
            assertTrue(flow.transaction.closed.get());
        }
    }

    @Test
    public void aCresThatFailsValidationIsAnsweredWithAnErrorMessage() throws Exception {
        // Each row gives the CRes field to override, its JSON value, and the expected error code
        // and detail. For example, counter 005 gives 302, and a null server id counts as missing
        // and gives 201.
        String[][] cases = {
                {"acsCounterAtoS", "\"005\"", "302", "cResCounterAtoS"},
                {"sdkTransID", "\"" + UUID.randomUUID() + "\"", "301", "Transaction id is not recognized"},
                {"threeDSServerTransID", "null", "201", "threeDSServerTransID"},
                {"messageVersion", "\"2.2.0\"", "203", "2.2.0"},
        };
        // Each case gets its own flow, so a refusal in one case leaves no state for the next.
        for (String[] wrong : cases) {
            try (ChallengeFlow flow = new ChallengeFlow("text")) {
                // The value is parsed with readTree, so the text null becomes a JSON null node and
                // quoted text becomes a string node.
                flow.request.putObject("override").putObject("0").set(wrong[0], flow.servers.mapper.readTree(wrong[1]));
                flow.start();
                ChallengeRulesTest.assertRefused(flow, wrong[2], wrong[3]);
                assertTrue(flow.transaction.closed.get());
            }
        }
    }

    @Test
    public void anAcsThatCannotBeReachedIsARuntimeError() throws Exception {
        // ServerSocket(0) takes a free port, which goes into acsURL and is then released. Nothing
        // is expected to listen there when the SDK connects.
        try (ChallengeFlow flow = new ChallengeFlow("text"); ServerSocket closed = new ServerSocket(0)) {
            flow.request.put("acsURL", "http://127.0.0.1:" + closed.getLocalPort() + "/acs");
            closed.close();
            flow.start();
            // A connection that cannot be made gives 405. The empty errors list shows that no
            // error message reached the ACS.
            assertEquals("405", ((RuntimeErrorEvent) flow.receiver.await()).getErrorCode());
            assertTrue(flow.acs().errors.isEmpty());
        }
    }

    @Test
    public void anAcsThatAnswersTooSlowlyIsATimeout() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("text")) {
            // The ACS waits 2000 ms while the SDK reads for only 300 ms. The read times out, the
            // app gets 402, and the ACS receives an error message with 402 as well.
            flow.request.put("delayMillis", 2000);
            flow.transaction.messageSender.readTimeoutMillis = 300;
            flow.start();
            assertEquals("402", ((RuntimeErrorEvent) flow.receiver.await()).getErrorCode());
            assertEquals("402", flow.acs().errors.get(0).path("errorCode").asText());
        }
    }

    @Test
    public void theChallengeTimeoutClosesTheOpenScreen() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("text")) {
            TextChallengeActivity screen = flow.start().screen(TextChallengeActivity.class);
            // The main looper's clock is moved forward. After four minutes nothing has been
            // reported, and one more minute makes the challenge time out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
            assertTrue(flow.receiver.outcomes.isEmpty());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertEquals("timedout", flow.receiver.await());
            assertTrue(flow.until(screen::isFinishing));
            // The timeout also closes the screen and sends the ACS an error message with 402.
            assertEquals("402", flow.acs().errors.get(0).path("errorCode").asText());
        }
    }

    @Test
    public void aClosedTransactionRefusesItsCallsAndItsBroadcastClosesOnlyItsScreen() throws Exception {
        // Two flows run at once, so the test can check that closing the first does not reach the
        // second's screen.
        try (ChallengeFlow first = new ChallengeFlow("text").start(); ChallengeFlow second = new ChallengeFlow("text")) {
            TextChallengeActivity firstScreen = first.screen(TextChallengeActivity.class);
            TextChallengeActivity secondScreen = second.start().screen(TextChallengeActivity.class);

            first.transaction.notifyClosed();
            assertTrue(first.until(firstScreen::isFinishing));
            assertFalse(secondScreen.isFinishing());

            // After the close, each of these calls throws SDKRuntimeException, including a
            // doChallenge with a five-minute timeout.
            assertThrows(SDKRuntimeException.class, first.transaction::getAuthenticationRequestParameters);
            assertThrows(SDKRuntimeException.class, () -> first.transaction.getProgressView(first.app));
            assertThrows(SDKRuntimeException.class, () -> first.transaction.doChallenge(first.app, first.authenticate(), first.receiver, 5));
        }
    }

    @Test
    public void theAppsLoggerFacadeGetsTheLibrarysLogLines() throws Exception {
        // The previous facade is kept and put back in finally, because Logger is static and the
        // change would otherwise reach later tests.
        LoggerFacade before = Logger.getLoggerFacade();
        List<String> lines = new CopyOnWriteArrayList<>();
        Logger.setLoggerFacade((level, message, error) -> lines.add(level + " " + message));
        try (ChallengeFlow flow = new ChallengeFlow("text")) {
            // A DEBUG line holding JSON that starts with DV 1.0 is logged while the flow is built,
            // before start().
            assertTrue(lines.stream().anyMatch(line -> line.startsWith(LogLevel.DEBUG + " {\"DV\":\"1.0\"")));
            flow.start();
            // start() logs an INFO line that names the transaction id.
            assertTrue(lines.contains(LogLevel.INFO + " Starting challenge for transaction " + flow.transaction.sdkTransactionId));
        } finally {
            Logger.setLoggerFacade(before);
        }
    }
}
