/*
 * Tests ThreeDS2Service's lifecycle and what createTransaction gives the app. initialized() builds
 * a ready service with sdkAppId app-1 in the common group, locale ru and a default customization.
 * The device data collected at initialize is parsed from sdkData and checked field by field. The
 * encrypted device data of a transaction is then decrypted with StubKeys, for an RSA and for an EC
 * directory server key, and compared with sdkData. Calls before initialize, a second initialize,
 * and calls after cleanup all throw.
 */
package ru.lorvimex.tds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.evbeno.sdk.spec.AuthenticationRequestParameters;
import com.evbeno.sdk.spec.InvalidInputException;
import com.evbeno.sdk.spec.SDKAlreadyInitializedException;
import com.evbeno.sdk.spec.SDKNotInitializedException;
import com.evbeno.sdk.spec.SDKRuntimeException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import ru.lorvimex.tds.sdk.crypto.TransactionCertificates;
import ru.lorvimex.tds.sdk.service.ConfigParameters;
import ru.lorvimex.tds.sdk.service.ThreeDS2Service;
import ru.lorvimex.tds.sdk.transaction.ChallengeTransaction;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;
import ru.lorvimex.tds.stubs.StubKeys;

@RunWith(RobolectricTestRunner.class)
public class ThreeDS2ServiceTest {

    final Application app = RuntimeEnvironment.getApplication();

    ThreeDS2Service initialized() {
        ThreeDS2Service service = new ThreeDS2Service();
        ConfigParameters config = new ConfigParameters();
        config.addParam("common", "sdkAppId", "app-1");
        service.initialize(app, config, "ru", new SdkUiCustomization());
        return service;
    }

    @Test
    public void initializeCollectsDeviceDataOnceUntilCleanup() throws Exception {
        // The debuggable flag, the granted Bluetooth permission and the missing Bluetooth adapter
        // are all set before any service is made, because device data is gathered at initialize.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // the app may use Bluetooth, but the device has none
        PackageInfo packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        packageInfo.requestedPermissions = new String[]{Manifest.permission.BLUETOOTH};
        packageInfo.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ThreeDS2Service service = new ThreeDS2Service();
        assertThrows(SDKNotInitializedException.class, service::getWarnings);
        // a failed initialize leaves the service free to be initialized again
        ThreeDS2Service failed = service;
        // A null locale makes initialize fail. The next line shows that the same object still
        // accepts an initialize with en.
        assertThrows(SDKRuntimeException.class, () -> failed.initialize(app, new ConfigParameters(), null, null));
        failed.initialize(app, new ConfigParameters(), "en", null);
        service = initialized();

        JsonNode data = new ObjectMapper().readTree(service.sdkData);
        assertEquals("Android", data.path("DD").path("C001").asText());
        assertEquals("ru", data.path("DD").path("C005").asText());
        assertEquals("app-1", data.path("DD").path("C014").asText());
        // no location permission is granted to the app
        assertEquals("RE03", data.path("DPNA").path("C011").asText());
        assertFalse(data.path("DD").has("C011"));
        assertEquals("RE04", data.path("DPNA").path("C009").asText());
        assertEquals("SW04", data.path("SW").get(0).asText());
        assertEquals("SW04", service.getWarnings().get(0).getID());

        // This is an effectively final copy for the lambda, for the same reason as failed.
        ThreeDS2Service again = service;
        assertThrows(SDKAlreadyInitializedException.class, () -> again.initialize(app, new ConfigParameters(), "ru", null));
        // cleanup returns the service to the uninitialized state. It can then be initialized again
        // and collects device data anew with the new locale.
        service.cleanup(app);
        assertThrows(SDKNotInitializedException.class, again::getSDKVersion);
        service.initialize(app, new ConfigParameters(), "en", null);
        assertTrue(service.sdkData.contains("\"C005\":\"en\""));
    }

    @Test
    public void createTransactionEncryptsDeviceDataToTheDirectoryServerKey() throws Exception {
        ThreeDS2Service service = initialized();
        // One service is reused for an RSA and an EC directory server key. The provider returns
        // that key's DS certificate and its CA for any DS id.
        for (String keyType : new String[]{"RSA", "EC"}) {
            StubKeys keys = new StubKeys(keyType);
            service.setCertificatesProvider(dsId -> new TransactionCertificates(keys.dsCertificate, keys.caCertificate));
            ChallengeTransaction transaction = service.createTransaction("F000000001", "2.1.0");
            String deviceData = transaction.getAuthenticationRequestParameters().getDeviceData();
            ObjectMapper mapper = new ObjectMapper();
            // The payloads are compared as JSON trees, so key order and spacing do not matter. The
            // DS id is passed because the EC path uses it in key derivation.
            assertEquals(keyType, mapper.readTree(service.sdkData), mapper.readTree(keys.decryptDeviceData(deviceData, "F000000001")));
        }
        // A transaction for message version 2.2.0 is refused with InvalidInputException.
        assertThrows(InvalidInputException.class, () -> service.createTransaction("F000000001", "2.2.0"));
    }

    @Test
    public void authenticationRequestParametersCarryThePublicEphemeralKeyAndIds() throws Exception {
        ThreeDS2Service service = initialized();
        StubKeys keys = new StubKeys("RSA");
        service.setCertificatesProvider(dsId -> new TransactionCertificates(keys.dsCertificate, keys.caCertificate));
        ChallengeTransaction transaction = service.createTransaction("F000000001", "2.1.0");

        AuthenticationRequestParameters parameters = transaction.getAuthenticationRequestParameters();
        // The ephemeral key is a JWK on P-256 that holds only the public part, and it equals the
        // public key of the transaction's own key pair.
        ECKey key = ECKey.parse(parameters.getSDKEphemeralPublicKey());
        assertEquals(Curve.P_256, key.getCurve());
        assertFalse(key.isPrivate());
        assertEquals(transaction.sdkKeyPair.getPublic(), key.toECPublicKey());
        assertEquals(transaction.sdkTransactionId, parameters.getSDKTransactionID());
        assertEquals("app-1", parameters.getSDKAppID());
        assertEquals("2.1.0", parameters.getMessageVersion());
        assertEquals(transaction.sdkReferenceNumber, parameters.getSDKReferenceNumber());
    }
}
