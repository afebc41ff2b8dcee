package ru.lorvimex.tds.sdk.service;

import android.content.Context;

import com.evbeno.sdk.spec.InvalidInputException;
import com.evbeno.sdk.spec.SDKAlreadyInitializedException;
import com.evbeno.sdk.spec.SDKNotInitializedException;
import com.evbeno.sdk.spec.SDKRuntimeException;
import com.evbeno.sdk.spec.UiCustomization;
import com.evbeno.sdk.spec.Warning;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.lorvimex.tds.sdk.crypto.JoseUtils;
import ru.lorvimex.tds.sdk.crypto.CertificatesProvider;
import ru.lorvimex.tds.sdk.crypto.TransactionCertificates;
import ru.lorvimex.tds.sdk.device.DeviceInfoCollector;
import ru.lorvimex.tds.sdk.device.ErrorCode;
import ru.lorvimex.tds.sdk.device.Subscription;
import ru.lorvimex.tds.sdk.message.MessageVersion;
import ru.lorvimex.tds.sdk.message.SdkDataPayload;
import ru.lorvimex.tds.sdk.warning.WarningsHolder;
import ru.lorvimex.tds.sdk.transaction.ChallengeTransaction;
import ru.lorvimex.tds.sdk.log.LogLevel;
import ru.lorvimex.tds.sdk.log.Logger;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;

/**
 * Main SDK class implemented:
 * <ul>
 * <li>{@link ThreeDS2Service#initialize(Context, com.evbeno.sdk.spec.ConfigParameters, String, UiCustomization)} to initiate ThreeDS2Service creation</li>
 * <li>{@link ThreeDS2Service#createTransaction(String, String)} to create a new transaction</li>
 * <li>{@link ThreeDS2Service#cleanup(Context)} to reset the initialized state and release the collected SDK data.</li>
 * </ul>
 */
public final class ThreeDS2Service implements com.evbeno.sdk.spec.ThreeDS2Service {

    public final AtomicBoolean initialized = new AtomicBoolean(false);
    public Context context;
    public SdkUiCustomization uiCustomization;
    public ObjectMapper objectMapper;
    public WarningsHolder warningsHolder;
    public CertificatesProvider certificatesProvider;
    public com.evbeno.sdk.spec.ConfigParameters configParameters;
    public String sdkData;
    public Locale locale;

    @Override
    public void initialize(Context context, com.evbeno.sdk.spec.ConfigParameters configParameters, String locale, UiCustomization uiCustomization) throws InvalidInputException, SDKAlreadyInitializedException, SDKRuntimeException {
        // A UiCustomization that is not an SdkUiCustomization fails this cast with
        // ClassCastException; null passes through.
        initialize(context, configParameters, locale, (SdkUiCustomization) uiCustomization);
    }

    /**
     * Initializing the {@link ThreeDS2Service}.
     *
     * @param context          context used to collect device data and warnings
     * @param configParameters A set of parameters that will be used to run SDK components
     * @throws SDKAlreadyInitializedException  if called second time without performing {@link ThreeDS2Service#cleanup(Context)} first
     * @throws SDKRuntimeException          if some exception occurred in SDK
     */
    public void initialize(Context context, com.evbeno.sdk.spec.ConfigParameters configParameters, String locale, SdkUiCustomization uiCustomization) throws InvalidInputException, SDKAlreadyInitializedException, SDKRuntimeException {
        // compareAndSet lets only one call through until cleanup clears the flag. Repeated or
        // concurrent calls get SDKAlreadyInitializedException.
        if (initialized.compareAndSet(false, true)) {
            objectMapper = new ObjectMapper();
            // Empty strings read as null objects. Nulls for primitives and duplicate keys in trees
            // fail the read. Unknown properties are ignored, and null fields are left out of
            // written JSON.
            objectMapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
            objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true);
            objectMapper.configure(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY, true);
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

            // These fields must be set before collectSdkData, which reads context,
            // configParameters, locale (set below) and objectMapper.
            this.context = context;
            this.uiCustomization = uiCustomization;
            this.configParameters = configParameters;

            try {
                // The whole string becomes the language part, so a value like "ru_RU" is not split
                // into language and country. A null locale fails here, inside the try.
                this.locale = new Locale(locale);
                // The holder is initialized before data collection because collectSdkData reads
                // its warnings through getWarnings.
                warningsHolder = new WarningsHolder();
                warningsHolder.initialize(context);
                sdkData = collectSdkData();
                Logger.log(LogLevel.DEBUG, sdkData);
            } catch (Exception ex) {
                // Clearing the flag lets the caller retry initialize after a failure.
                initialized.set(false);
                throw new SDKRuntimeException(ex);
            }
        } else {
            throw new SDKAlreadyInitializedException("Already initialized");
        }
    }

    public CertificatesProvider getCertificatesProvider() {
        return certificatesProvider;
    }

    /**
     * Set transaction certificates provider.
     * @param certificatesProvider provider of the certificates for a directory server
     */
    public void setCertificatesProvider(CertificatesProvider certificatesProvider) {
        this.certificatesProvider = certificatesProvider;
    }

    @Override
    public ChallengeTransaction createTransaction(String directoryServerId, String directoryServerMessageVersion) throws InvalidInputException, SDKNotInitializedException, SDKRuntimeException {
        checkInitialized();

        // Only message version 2.1.0 is accepted; a null version also fails here.
        if (!MessageVersion.V2_1_0.strValue.equals(directoryServerMessageVersion)) {
            throw new InvalidInputException("Message version " + directoryServerMessageVersion + " not supported");
        }

        String sdkAppID = configParameters.getParamValue("common", "sdkAppId");

        // certificatesProvider must be set with setCertificatesProvider before this call;
        // initialize does not set it.
        TransactionCertificates certificates = certificatesProvider.getCerts(directoryServerId);
        PublicKey directoryServerKey = certificates.getDeviceInfoCertificate().getPublicKey();

        // The collected device data is encrypted to the directory server key. EC keys go through
        // encryptClaimsEcdh with the server ID, RSA keys through encryptClaimsRsa, and any other
        // key type stops the transaction.
        String data;
        if (directoryServerKey instanceof ECPublicKey) {
            data = JoseUtils.encryptClaimsEcdh(sdkData, (ECPublicKey) directoryServerKey, directoryServerId);
        } else if (directoryServerKey instanceof RSAPublicKey) {
            data = JoseUtils.encryptClaimsRsa(sdkData, (RSAPublicKey) directoryServerKey);
        } else {
            String message = "Unable to create transaction: key for '" + directoryServerId + "' has unknown format";
            Logger.log(LogLevel.ERROR, message + " (" + directoryServerKey.getAlgorithm() + "). Must be either RSAPublicKey (RSA) of ECPublicKey (EC).");
            throw new SDKRuntimeException(message);
        }

        return new ChallengeTransaction(directoryServerMessageVersion, data, sdkAppID, uiCustomization, objectMapper, certificates, context);
    }

    @Override
    public void cleanup(Context context) throws SDKNotInitializedException {
        // cleanup needs a prior initialize. Clearing the flag allows initialize again, and fields
        // other than sdkData and objectMapper keep their values.
        checkInitialized();
        initialized.set(false);
        sdkData = null;
        objectMapper = null;
    }

    @Override
    public String getSDKVersion() throws SDKNotInitializedException, SDKRuntimeException {
        checkInitialized();
        return "";
    }

    @Override
    public List<Warning> getWarnings() throws SDKNotInitializedException {
        checkInitialized();
        // This returns the holder's own list, not a copy.
        return warningsHolder.warnings;
    }

    /**
     * Builds the JSON device data payload. Each subscription's collected value goes into
     * values, or an error code goes into notAvailable, and the warning IDs are added.
     */
    public final String collectSdkData() throws JsonProcessingException {
        String sdkAppId = configParameters.getParamValue("common", "sdkAppId");

        DeviceInfoCollector collector = new DeviceInfoCollector(objectMapper, context, sdkAppId, "", locale);

        for (Subscription subscription : collector.items) {
            // Each subscription ends in exactly one map. Missing permission, a blank value or a
            // thrown exception records an error code in place of a value.
            if (collector.hasPermissions(subscription)) {
                try {
                    Subscription.Action cb = subscription.callback;
                    if (cb != null) {
                        cb.call(subscription);
                    }

                    String result = subscription.value;
                    if (result != null && !result.trim().isEmpty()) {
                        collector.values.put(subscription.code, result);
                    } else {
                        collector.notAvailable.put(subscription.code, ErrorCode.VALUE_IS_BLANK.code);
                    }
                } catch (SecurityException ex) {
                    collector.notAvailable.put(subscription.code, ErrorCode.PERMISSION_REQUIRED.code);
                } catch (Exception ex) {
                    Logger.log(LogLevel.ERROR, "Error collecting data", ex);
                    collector.notAvailable.put(subscription.code, ErrorCode.PARAM_NOT_SUPPORTED.code);
                }
            } else {
                collector.notAvailable.put(subscription.code, ErrorCode.PERMISSION_REQUIRED.code);
            }
        }

        List<String> warnings = new ArrayList<>();
        // getWarnings passes its initialized check here because the flag is set before collection
        // runs.
        for (Warning warning : getWarnings()) {
            warnings.add(warning.getID());
        }

        // The payload gets read-only views of the collected maps.
        SdkDataPayload payload =
                new SdkDataPayload(
                        Collections.unmodifiableMap(collector.values),
                        Collections.unmodifiableMap(collector.notAvailable),
                        warnings
                );

        return objectMapper.writeValueAsString(payload);
    }

    public final void checkInitialized() {
        if (!initialized.get()) {
            throw new SDKNotInitializedException("You must call initialize first.");
        }
    }
}
