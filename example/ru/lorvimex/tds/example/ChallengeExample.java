/*
 * Runs one text challenge end to end in a JUnit test under Robolectric. It starts the servers from
 * ThreeDsStub and initializes the SDK with their directory-server and CA certificates. It then
 * posts the transaction's authentication values to the 3DS server and starts the challenge with
 * the answer. Finally it drives the SDK's text screen by typing a code and clicking submit. The
 * screen is built from the intent that doChallenge started, so it can only be looked up after that
 * call. AppReceiver gathers whatever the SDK reports, and await runs the main looper until one
 * outcome arrives.
 */
package ru.lorvimex.tds.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.evbeno.sdk.spec.AuthenticationRequestParameters;
import com.evbeno.sdk.spec.ChallengeParameters;
import com.evbeno.sdk.spec.ChallengeStatusReceiver;
import com.evbeno.sdk.spec.CompletionEvent;
import com.evbeno.sdk.spec.ProtocolErrorEvent;
import com.evbeno.sdk.spec.RuntimeErrorEvent;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.crypto.TransactionCertificates;
import ru.lorvimex.tds.sdk.service.ConfigParameters;
import ru.lorvimex.tds.sdk.service.ThreeDS2Service;
import ru.lorvimex.tds.sdk.transaction.ChallengeTransaction;
import ru.lorvimex.tds.sdk.ui.activity.TextChallengeActivity;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;
import ru.lorvimex.tds.stubs.ThreeDsStub;

/**
 * The app's side of a text challenge, run under Robolectric (the Android host here) against the
 * stand-in servers of stubs/. See the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeExample {

    @Test
    public void textChallenge() throws Exception {
        // try-with-resources closes the servers when the test ends, also when a step throws.
        try (ThreeDsStub servers = new ThreeDsStub("RSA")) {
            // A plain Activity taken through its lifecycle by setup() gives the SDK a context and
            // a host for its challenge screen.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

            ThreeDS2Service sdk = new ThreeDS2Service();
            ConfigParameters config = new ConfigParameters();
            config.addParam("common", "sdkAppId", "5f0c43a8-2d7e-4b8e-9a57-0c3c2b8d1e6f");
            sdk.initialize(activity, config, "ru", new SdkUiCustomization());
            // The provider ignores dsId and returns the same pair for any directory server: the
            // stub's certificate for device-data encryption and its CA certificate for the ACS
            // certificates.
            sdk.setCertificatesProvider(dsId -> new TransactionCertificates(servers.keys.dsCertificate, servers.keys.caCertificate));

            ChallengeTransaction transaction = sdk.createTransaction(ThreeDsStub.DIRECTORY_SERVER_ID, "2.1.0");
            // authenticate adds the SDK's values to this node, so any field put here travels to
            // the 3DS server alongside them.
            ObjectNode request = new ObjectMapper().createObjectNode().put("script", "text");
            ChallengeParameters parameters = authenticate(servers.url, transaction.getAuthenticationRequestParameters(), request);

            AppReceiver receiver = new AppReceiver();
            // Nothing comes back from doChallenge; the outcome reaches the receiver later through
            // one of its callbacks.
            transaction.doChallenge(activity, parameters, receiver, 5);

            // the SDK has opened its text screen: the cardholder types the code and submits
            TextChallengeActivity screen = Robolectric.buildActivity(TextChallengeActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            ((EditText) screen.findViewById(R.id.challengeData)).setText("1234");
            // The click starts the exchange with the ACS, which can finish on another thread, so
            // the outcome is waited for below.
            screen.findViewById(R.id.submitAuthenticationButton).performClick();

            // Under Robolectric, tasks posted to the main looper only run when it is idled, which
            // await does between polls.
            Object outcome = receiver.await();
            // Any other outcome, a string or an error event, is printed through its toString.
            System.out.println(outcome instanceof CompletionEvent
                    ? "completed: transaction " + ((CompletionEvent) outcome).getSDKTransactionID()
                    + ", transStatus " + ((CompletionEvent) outcome).getTransactionStatus()
                    : "not completed: " + outcome);
        }
    }

    /**
     * Posts the authentication-request values to the 3DS server and returns the challenge
     * parameters of its answer.
     */
    public static ChallengeParameters authenticate(String serverUrl, AuthenticationRequestParameters values, ObjectNode request) throws IOException {
        // ObjectNode.put returns the node so the calls chain, and a field already present under
        // one of these names is replaced.
        request.put("sdkTransID", values.getSDKTransactionID())
                .put("sdkAppID", values.getSDKAppID())
                .put("sdkReferenceNumber", values.getSDKReferenceNumber())
                .put("sdkEphemPubKey", values.getSDKEphemeralPublicKey())
                .put("deviceData", values.getDeviceData())
                .put("messageVersion", values.getMessageVersion());
        // setDoOutput(true) makes HttpURLConnection send a POST once the body is written.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/3ds/authenticate").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Closing the stream ends the request body before the answer is read.
        try (OutputStream out = connection.getOutputStream()) {
            new ObjectMapper().writeValue(out, request);
        }
        // getInputStream throws IOException for an error status, so a refused authentication
        // leaves this method as IOException.
        JsonNode answer = new ObjectMapper().readTree(connection.getInputStream());
        // Each getter reads the parsed tree on every call. path gives a missing node for an absent
        // field, and asText on it yields an empty string rather than null or an exception.
        return new ChallengeParameters() {
            @Override
            public String get3DSServerTransactionID() {
                return answer.path("threeDSServerTransID").asText();
            }

            @Override
            public String getAcsTransactionID() {
                return answer.path("acsTransID").asText();
            }

            @Override
            public String getAcsRefNumber() {
                return answer.path("acsRefNumber").asText();
            }

            @Override
            public String getAcsSignedContent() {
                return answer.path("acsSignedContent").asText();
            }
        };
    }

    /**
     * Keeps what the SDK reports: the event, or "cancelled" / "timedout".
     */
    public static class AppReceiver implements ChallengeStatusReceiver {
        /**
         * LinkedBlockingQueue lets callbacks on other threads add outcomes while await polls from
         * the test thread.
         */
        public final BlockingQueue<Object> outcomes = new LinkedBlockingQueue<>();

        @Override
        public void completed(CompletionEvent completionEvent) {
            outcomes.add(completionEvent);
        }

        @Override
        public void cancelled() {
            // Plain strings stand for the two callbacks that carry no event object.
            outcomes.add("cancelled");
        }

        @Override
        public void timedout() {
            outcomes.add("timedout");
        }

        @Override
        public void protocolError(ProtocolErrorEvent protocolErrorEvent) {
            outcomes.add(protocolErrorEvent);
        }

        @Override
        public void runtimeError(RuntimeErrorEvent runtimeErrorEvent) {
            outcomes.add(runtimeErrorEvent);
        }

        /**
         * Waits up to 30 s for the outcome while the app's main looper runs.
         */
        public Object await() throws InterruptedException {
            // 300 rounds with a 100 ms poll give about 30 s. Each round first runs the main-looper
            // tasks queued since the last one.
            for (int i = 0; i < 300; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Object outcome = outcomes.poll(100, TimeUnit.MILLISECONDS);
                if (outcome != null) {
                    // Idling again lets main-thread work queued together with the callback run
                    // before the test goes on.
                    shadowOf(Looper.getMainLooper()).idle();
                    return outcome;
                }
            }
            // Reached only when all 300 polls came back empty.
            throw new AssertionError("The SDK reported no outcome");
        }
    }
}
