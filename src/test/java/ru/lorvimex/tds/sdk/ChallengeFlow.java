/*
 * Drives one SDK challenge transaction under Robolectric. The constructor starts the ThreeDsStub
 * servers, builds a host Activity, initializes the SDK with a fixed app id and the servers'
 * certificates, and creates a transaction. start then authenticates through the example app code
 * and calls doChallenge. Tests get screens with screen or controller, wait on the receiver or with
 * until, and read what the servers recorded through acs. close shuts the servers down, so tests
 * hold the flow in try-with-resources.
 */
package ru.lorvimex.tds.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evbeno.sdk.spec.ChallengeParameters;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.Closeable;
import java.util.function.BooleanSupplier;

import ru.lorvimex.tds.example.ChallengeExample;
import ru.lorvimex.tds.sdk.crypto.TransactionCertificates;
import ru.lorvimex.tds.sdk.service.ConfigParameters;
import ru.lorvimex.tds.sdk.service.ThreeDS2Service;
import ru.lorvimex.tds.sdk.transaction.ChallengeTransaction;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;
import ru.lorvimex.tds.stubs.ThreeDsStub;

/**
 * One challenge as the app runs it, against the stand-in servers: the app's side is the example's.
 */
class ChallengeFlow implements Closeable {
    final ThreeDsStub servers;
    final Activity app;
    final ChallengeTransaction transaction;
    final ChallengeExample.AppReceiver receiver = new ChallengeExample.AppReceiver();
    /**
     * The authentication request body: the script constructor puts the script name here, and tests
     * add fields such as steps or override before calling start.
     */
    final ObjectNode request = new ObjectMapper().createObjectNode();

    ChallengeFlow(SdkUiCustomization uiCustomization) throws Exception {
        servers = new ThreeDsStub("RSA");
        app = Robolectric.buildActivity(Activity.class).setup().get();
        ThreeDS2Service sdk = new ThreeDS2Service();
        ConfigParameters config = new ConfigParameters();
        config.addParam("common", "sdkAppId", "app-1");
        sdk.initialize(app, config, "ru", uiCustomization);
        // Every directory server id gets the certificate pair from the servers' own keys.
        sdk.setCertificatesProvider(dsId -> new TransactionCertificates(servers.keys.dsCertificate, servers.keys.caCertificate));
        transaction = sdk.createTransaction(ThreeDsStub.DIRECTORY_SERVER_ID, "2.1.0");
    }

    ChallengeFlow(String script) throws Exception {
        this(new SdkUiCustomization());
        request.put("script", script);
    }

    /**
     * Authenticates with the request's script fields and starts the challenge.
     */
    ChallengeFlow start() throws Exception {
        // The value 5 is passed as doChallenge's timeout argument, and the example receiver
        // collects the outcome.
        transaction.doChallenge(app, authenticate(), receiver, 5);
        return this;
    }

    ChallengeParameters authenticate() throws Exception {
        return ChallengeExample.authenticate(servers.url, transaction.getAuthenticationRequestParameters(), request);
    }

    /**
     * The next screen that the SDK starts (waiting up to 10 s for it), created as Android would.
     */
    <T extends Activity> T screen(Class<T> type) throws InterruptedException {
        return controller(type).get();
    }

    <T extends Activity> ActivityController<T> controller(Class<T> type) throws InterruptedException {
        // 100 rounds of idle plus a 100 ms sleep give the 10 s limit; idling first lets the
        // main-looper posts that start a screen run before the check.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                // Fails at once if the SDK started a different screen class from the one the test
                // expects.
                assertEquals(type.getName(), intent.getComponent().getClassName());
                // setup takes the activity through create, start and resume with the SDK's own
                // intent, so its extras reach the screen.
                return Robolectric.buildActivity(type, intent).setup();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("The SDK started no screen");
    }

    /**
     * Runs the main looper until the condition holds, for up to 10 s.
     */
    boolean until(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so one that already holds returns without
        // waiting; otherwise it is tried up to 100 times, 100 ms apart.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Evaluated once more after the loop, so the last idle counts, and false means the
        // condition never held within the limit.
        return condition.getAsBoolean();
    }

    ThreeDsStub.StubTransaction acs() {
        // The servers keep their records, such as the received CReqs and error messages, by the
        // SDK transaction id.
        return servers.transaction(transaction.sdkTransactionId);
    }

    @Override
    public void close() {
        servers.close();
    }
}
