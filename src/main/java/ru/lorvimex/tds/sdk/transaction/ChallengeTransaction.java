/*
 * Runs one 3-D Secure challenge flow on Android, from checking the signed ACS data to the final
 * result handed to a ChallengeStatusReceiver. getAuthenticationRequestParameters exposes the
 * public half of a per-transaction ephemeral EC key. doChallenge verifies the ACS data, derives a
 * session key by ECDH with the ACS ephemeral key and sends the first challenge request through
 * showChallenge. Each showChallenge call sends one CReq, checks the CRes and either reports
 * completion or builds an intent for a text, select, out-of-band or HTML screen, and those screens
 * call back through sendChallengeRequest, cancel or handleEmptyInput. Failures are reported to the
 * receiver and in most paths close the transaction, after which the guarded entry points throw; a
 * timer started by doChallenge ends the flow when the caller's timeout runs out.
 */
package ru.lorvimex.tds.sdk.transaction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evbeno.sdk.spec.AuthenticationRequestParameters;
import com.evbeno.sdk.spec.ChallengeParameters;
import com.evbeno.sdk.spec.ChallengeStatusReceiver;
import com.evbeno.sdk.spec.InvalidInputException;
import com.evbeno.sdk.spec.SDKRuntimeException;
import com.evbeno.sdk.spec.Transaction;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.SecretKey;

import net.minidev.json.JSONObject;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.challenge2.ChallengeCallback;
import ru.lorvimex.tds.sdk.challenge2.Registry;
import ru.lorvimex.tds.sdk.concurrent.BackgroundExecutor;
import ru.lorvimex.tds.sdk.crypto.TransactionCertificates;
import ru.lorvimex.tds.sdk.event.ConnectionException;
import ru.lorvimex.tds.sdk.event.DefaultProtocolErrorEvent;
import ru.lorvimex.tds.sdk.event.ErrorCode;
import ru.lorvimex.tds.sdk.event.ErrorResponseException;
import ru.lorvimex.tds.sdk.event.ProtocolErrorDetails;
import ru.lorvimex.tds.sdk.event.RuntimeErrorEvent;
import ru.lorvimex.tds.sdk.event.SdkException;
import ru.lorvimex.tds.sdk.crypto.JoseUtils;
import ru.lorvimex.tds.sdk.log.LogLevel;
import ru.lorvimex.tds.sdk.log.Logger;
import ru.lorvimex.tds.sdk.message.CancelReason;
import ru.lorvimex.tds.sdk.message.ChallengeCompletionInd;
import ru.lorvimex.tds.sdk.message.ChallengeRequest;
import ru.lorvimex.tds.sdk.message.ChallengeResponse;
import ru.lorvimex.tds.sdk.message.ErrorMessage2;
import ru.lorvimex.tds.sdk.message.MessageExtension;
import ru.lorvimex.tds.sdk.message.ResendChallengeOption;
import ru.lorvimex.tds.sdk.message.TransactionStatus;
import ru.lorvimex.tds.sdk.message.YesNoFlag;
import ru.lorvimex.tds.sdk.network.MessageSender;
import ru.lorvimex.tds.sdk.network.SdkStorage;
import ru.lorvimex.tds.sdk.progress.ChallengeUiType;
import ru.lorvimex.tds.sdk.progress.TitledProgressDialog;
import ru.lorvimex.tds.sdk.ui.activity.HtmlChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.MultiSelectChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.OutOfBandChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.SingleSelectChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.TextChallengeActivity;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;
import ru.lorvimex.tds.sdk.util.SdkUtils;

/**
 * Implements both the app-facing Transaction and the ChallengeCallback used by the challenge
 * screens; one instance serves a single challenge and cannot be reopened once closed.
 */
public final class ChallengeTransaction implements Transaction, ChallengeCallback {
    /**
     * Supplies the CA certificate against which doChallenge verifies the ACS signed content.
     */
    public final TransactionCertificates certificates;
    public final SdkStorage storage;
    public final MessageSender messageSender;
    /**
     * Random UUID fixed at construction; it keys the Registry entry and the close broadcast, and
     * is put in every screen intent.
     */
    public final String sdkTransactionId;
    public final String messageVersion;
    /**
     * Constant reference number, sent with the AReq parameters and also passed as an input to the
     * ECDH key derivation in doChallenge.
     */
    public final String sdkReferenceNumber;
    public final SdkUiCustomization uiCustomization;
    /**
     * Made once per transaction: the public half goes out with the AReq parameters and the private
     * half is used in doChallenge for ECDH.
     */
    public final KeyPair sdkKeyPair;
    public final Context context;
    public final String deviceData;
    public final String sdkAppId;
    /**
     * Raised after every exchange attempt, successful or not, and passed to
     * SdkUtils.validateCresMessage, so the first CRes is checked with 0; as a byte it wraps from
     * 127 to -128.
     */
    public byte requestCounter;
    /**
     * Set from the first CRes that carries acsUiType and then kept; null means no screen has been
     * shown yet, which showChallenge treats as the first challenge.
     */
    public ChallengeUiType uiType;
    public MessageFactory messageFactory;
    public ImageDownloader imageDownloader;
    /**
     * Derived in doChallenge; both the CReqs in showChallenge and the cancel CReq are sent under
     * it.
     */
    public SecretKey sessionKey;
    public String acsUrl;
    public String acsTransactionId;
    public String threeDsServerTransId;
    /**
     * Next sdkCounterStoA value; raised before each send in showChallenge and sendCancelRequest,
     * so the cancel message also consumes a value.
     */
    public int messageCounter = 0;
    public ChallengeStatusReceiver receiver;
    /**
     * Comes from getProgressView or from doChallenge; doChallenge reuses it while it is not
     * dismissed.
     */
    public TitledProgressDialog progressDialog;
    /**
     * Atomic because it is read and set from several threads: the caller, the runOnUiThread
     * lambda, the background executor and the timeout callback.
     */
    public final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Created in startTimeout and cancelled in close.
     */
    public TimeoutTimer timeoutTimer;

    /**
     * Each transaction gets its own random id, fresh ephemeral key pair, storage and sender;
     * nothing is sent to the ACS until doChallenge.
     */
    public ChallengeTransaction(
            String messageVersion,
            String deviceData,
            String sdkAppId,
            SdkUiCustomization uiCustomization,
            ObjectMapper objectMapper,
            TransactionCertificates certificates,
            Context context
    ) throws SDKRuntimeException {
        this.messageVersion = messageVersion;
        this.deviceData = deviceData;
        this.sdkAppId = sdkAppId;
        this.sdkReferenceNumber = "3DS_LOA_SDK_RILL_020100_00429";
        this.sdkTransactionId = UUID.randomUUID().toString();
        this.sdkKeyPair = JoseUtils.generateEphemeralKeyPair();
        this.requestCounter = 0;
        this.uiCustomization = uiCustomization;
        this.context = context;
        this.certificates = certificates;
        this.storage = new SdkStorage();
        this.messageSender = new MessageSender(storage, objectMapper);
    }

    /**
     * Validates input, reads the signed ACS data, derives the session key and then runs the first
     * exchange synchronously on the calling thread via showChallenge. Input failures close the
     * transaction, report runtimeError and rethrow; a null receiver closes without any callback.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void doChallenge(Activity activity, ChallengeParameters challengeParameters, ChallengeStatusReceiver receiver, int timeout) throws InvalidInputException, SDKRuntimeException {
        Logger.log(LogLevel.INFO, "Starting challenge for transaction " + sdkTransactionId);
        // A closed transaction throws SDKRuntimeException before anything else, so one instance
        // cannot run a second challenge.
        ensureNotClosed();

        if (receiver == null) {
            Logger.log(LogLevel.ERROR, "Callback for challenge flow cannot be null");
            // Plain close, without the broadcast, since there is no receiver to tell.
            close();
            throw new InvalidInputException("Callback for challenge flow cannot be null");
        }

        this.receiver = receiver;

        // The timer starts before the checks below; each failure there goes through notifyClosed,
        // whose close cancels it.
        startTimeout(timeout, receiver);

        // Reuses a dialog from getProgressView while it is still showing. runOnUiThread runs the
        // lambda at once when called on the UI thread; otherwise it is posted, and progressDialog
        // is assigned later. A null activity is refused below.
        if (activity != null && (progressDialog == null || progressDialog.dismissed)) {
            activity.runOnUiThread(() -> {
                ensureNotClosed();
                if (activity != null) {
                    progressDialog = new TitledProgressDialog(activity, R.style.SdkProgressDialogTheme, (uiCustomization != null && uiCustomization.getProgressBarCustomization() != null && uiCustomization.getProgressBarCustomization().getColor() != null ? uiCustomization.getProgressBarCustomization().getColor() : null));
                    progressDialog.show();
                    return;
                }
                throw new InvalidInputException("Activity cannot be null");
            });
        }

        try {
            if (activity == null) {
                throw new InvalidInputException("Activity cannot be null");
            }

            validateParameters(challengeParameters);
            // The timeout counts minutes: 4 is refused, while 5 gives a 300000 ms timer.
            if (timeout < 5) {
                throw new InvalidInputException("Timeout parameter cannot be less than 5 minutes");
            }
        } catch (InvalidInputException e) {
            Logger.log(LogLevel.ERROR, e.getMessage());
            // Closes and broadcasts first, so the transaction is already closed when runtimeError
            // reaches the receiver.
            notifyClosed();
            receiver.runtimeError(new RuntimeErrorEvent(ErrorCode.REQUIRED_DATA_MISSING, e.getMessage()));
            throw e;
        }

        String acsSignedContent = challengeParameters.getAcsSignedContent();
        Logger.log(LogLevel.DEBUG, "ACS signed content: " + acsSignedContent);

        String acsContent;
        try {
            // Checks the JWS signature against the DS CA certificate and returns its payload; a
            // failure here is reported as RECEIVED_MESSAGE_INVALID, unlike the
            // REQUIRED_DATA_MISSING used for the other input errors.
            acsContent = JoseUtils.verifyJwsPayload(acsSignedContent, certificates.getDsCaCertificate());
            Logger.log(LogLevel.DEBUG, "ACS content: " + acsContent);
        } catch (SDKRuntimeException e) {
            notifyClosed();
            receiver.runtimeError(new RuntimeErrorEvent(ErrorCode.RECEIVED_MESSAGE_INVALID,  "JWS parse error"));
            throw e;
        }

        try {
            JSONObject acsData;
            try {
                acsData = JSONObjectUtils.parse(acsContent);
            } catch (ParseException e) {
                Logger.log(LogLevel.ERROR, "acsContent is invalid", e);
                throw new InvalidInputException("acsContent is invalid");
            }

            // Every CReq, cancel and error message of this transaction is sent to this URL.
            acsUrl = (String) acsData.get("acsURL");
            if (acsUrl == null) {
                Logger.log(LogLevel.ERROR, "acsUrl is missing");
                throw new InvalidInputException("acsUrl is missing");
            }

            JSONObject acsEphemeralPublicJwk = (JSONObject) acsData.get("acsEphemPubKey");
            if (acsEphemeralPublicJwk == null) {
                Logger.log(LogLevel.ERROR, "No acsEphemPubKey was found");
                throw new InvalidInputException("No acsEphemPubKey was found");
            }

            ECPublicKey acsPublicKey;
            try {
                // A JWK that does not parse or yields no usable EC key becomes
                // InvalidInputException, reported as REQUIRED_DATA_MISSING.
                acsPublicKey = ECKey.parse(acsEphemeralPublicJwk).toECPublicKey();
            } catch (ParseException | JOSEException e) {
                Logger.log(LogLevel.ERROR, "Unable to extract ACS public key", e);
                throw new InvalidInputException("Unable to extract ACS public key");
            }

            try {
                // ECDH between the ACS ephemeral public key and the SDK ephemeral private key from
                // the constructor, with sdkReferenceNumber as an extra input to the derivation.
                sessionKey = JoseUtils.deriveEcdhSecret(acsPublicKey, (ECPrivateKey) sdkKeyPair.getPrivate(), sdkReferenceNumber);
            } catch (SDKRuntimeException e) {
                Logger.log(LogLevel.ERROR, e);
                throw new InvalidInputException(e.getMessage());
            }

            // Stored only after the key is derived; both ids go into every message and into CRes
            // validation.
            this.acsTransactionId = challengeParameters.getAcsTransactionID();
            this.threeDsServerTransId = challengeParameters.get3DSServerTransactionID();
        } catch (InvalidInputException e) {
            notifyClosed();
            receiver.runtimeError(new RuntimeErrorEvent(ErrorCode.REQUIRED_DATA_MISSING, e.getMessage()));
            throw e;
        }

        // MessageFactory needs all three ids, so it can only be built here; the timeout callback
        // and handleSdkException rely on it.
        messageFactory = new MessageFactory(threeDsServerTransId, acsTransactionId, sdkTransactionId, messageVersion);
        // Logos are cached under the activity's cache directory and chosen by screen density.
        imageDownloader = new ImageDownloader(activity.getCacheDir().getPath(), activity.getResources().getDisplayMetrics().densityDpi, storage);

        // First CReq with no input and no resend: because isFirstChallenge is true, showChallenge
        // sends a null challengeDataEntry rather than challengeNoEntry.
        showChallenge(activity, null, ResendChallengeOption.NO, false);

        // Keep the progress dialog on screen for at least two seconds since it was created
        long elapsed = System.currentTimeMillis() - progressDialog.shownAtMillis;
        // showChallenge has already returned here, so the dialog covers the first exchange; a
        // dialog created 500 ms earlier is dismissed 1500 ms later, one created 2500 ms earlier at
        // once.
        new Handler(Looper.getMainLooper()).postDelayed(progressDialog::dismiss, elapsed < 2000L ? 2000L - Math.abs(elapsed) : 0L);
    }

    /**
     * Builds but does not show the dialog; the caller shows it, and doChallenge then skips making
     * its own while this one is not dismissed.
     */
    @Override
    public ProgressDialog getProgressView(Activity activity) throws InvalidInputException {
        ensureNotClosed();

        if (activity == null) {
            throw new InvalidInputException("Activity cannot be null");
        }
        progressDialog = new TitledProgressDialog(activity, R.style.SdkProgressDialogTheme, (uiCustomization != null && uiCustomization.getProgressBarCustomization() != null && uiCustomization.getProgressBarCustomization().getColor() != null ? uiCustomization.getProgressBarCustomization().getColor() : null));

        return progressDialog;
    }

    /**
     * Marks the transaction closed and releases its resources. A second call throws from
     * ensureNotClosed before doing anything, so notifyClosed also throws once the transaction is
     * closed.
     */
    @Override
    public void close() {
        Logger.log(LogLevel.DEBUG, "Closing transaction " + sdkTransactionId);
        ensureNotClosed();
        closed.set(true);

        if (imageDownloader != null) {
            // A failure here is only logged, so the timer and the Registry entry are still
            // released.
            try {
                imageDownloader.executor.shutdown();
                imageDownloader.cache.close();
            } catch (Exception e) {
                Logger.log(LogLevel.ERROR, "Error during closing image downloader", e);
            }
        }

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }

        // Removes the registration made in showChallenge under the same id.
        Registry.unregister(sdkTransactionId);
    }

    @Override
    public void cancel() {
        // If the transaction is already closed, close() throws here. In that case neither the
        // cancel CReq nor cancelled() happens, and the error is only logged. sendCancelRequest
        // does not check the flag, so it still runs after a successful close. The screens call
        // this on the main thread, so the CReq goes out on the background executor.
        try {
            close();
            BackgroundExecutor.EXECUTOR.execute(this::sendCancelRequest);
            // Runs right after the cancel CReq is queued, without waiting for it to be sent.
            receiver.cancelled();
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "Error on cancelling transaction", e);
        }
    }

    /**
     * Nothing is sent: the screen stays open so the cardholder can enter the answer again.
     */
    @Override
    public void handleEmptyInput() {
        Logger.log(LogLevel.WARNING, "No challenge input to send for transaction " + sdkTransactionId);
    }

    /**
     * The exchange runs on the background executor, off the calling thread. The calling screen is
     * finished in every case, after showChallenge has either started the next screen or ended the
     * flow.
     */
    @Override
    public void sendChallengeRequest(Activity activity, String userInput, ResendChallengeOption resendChallenge, boolean oobContinue) {
        Runnable task = () -> {
            try {
                ensureNotClosed();
                showChallenge(activity, userInput, resendChallenge, oobContinue);
            } catch (Exception e) {
                // A closed transaction also lands here through ensureNotClosed, so a late submit
                // is reported as PERMANENT_SYSTEM_FAILURE.
                receiver.runtimeError(new RuntimeErrorEvent(ErrorCode.PERMANENT_SYSTEM_FAILURE, e.getMessage()));
            } finally {
                activity.finish();
            }
        };
        BackgroundExecutor.EXECUTOR.execute(task);
    }

    /**
     * Can be used before doChallenge; the key pair is the same one whose private half doChallenge
     * uses for ECDH.
     */
    @Override
    public AuthenticationRequestParameters getAuthenticationRequestParameters() throws SDKRuntimeException {
        ensureNotClosed();

        JWK sdkPubKey = JoseUtils.toJwk(sdkKeyPair);
        try {
            // toPublicJWK drops the private key parts, so only public values end up in the JSON
            // string.
            return new DefaultAuthenticationRequestParameters(sdkTransactionId, deviceData, sdkPubKey.toPublicJWK().toJSONString(), sdkAppId, sdkReferenceNumber, messageVersion);
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "Unable to create AReq params", e);
            throw new SDKRuntimeException("Unable to create AReq params");
        }
    }

    /**
     * One round trip: builds and sends the CReq, validates the CRes and either reports the final
     * status or opens the next screen. synchronized so calls from doChallenge and the background
     * executor never interleave their counter and uiType updates.
     */
    public final synchronized void showChallenge(Activity activity, String userInput, ResendChallengeOption resendChallenge, boolean oobContinue) {
        // Read before buildChallengeIntent can set uiType on this call.
        final boolean isFirstChallenge = uiType == null;
        ChallengeRequest challengeRequest = messageFactory.createChallengeRequest();
        // Three digits with leading zeros: 0 becomes "000", 12 becomes "012".
        challengeRequest.sdkCounterStoA = String.format("%03d", messageCounter);

        // Non-empty input, a resend request, the first request or an OOB screen produce either a
        // resend flag or a data entry. A resend request sends only the flag and drops the input.
        // Any other empty input is sent as challengeNoEntry.
        if ((userInput != null && !userInput.isEmpty()) || resendChallenge == ResendChallengeOption.YES || isFirstChallenge || uiType == ChallengeUiType.OOB) {
            if (resendChallenge == ResendChallengeOption.YES) {
                challengeRequest.resendChallenge = resendChallenge;
            } else {
                if (uiType == ChallengeUiType.HTML)
                    challengeRequest.challengeHTMLDataEntry = userInput;
                else
                    challengeRequest.challengeDataEntry = userInput;
            }
        } else {
            challengeRequest.challengeNoEntry = YesNoFlag.YES.jsonValue;
        }

        // Set only when true, otherwise null rather than false.
        challengeRequest.oobContinue = oobContinue ? Boolean.TRUE : null;

        ChallengeResponse challengeResponse = null;
        long started = System.currentTimeMillis();
        // Raised before the send, so a failed exchange still uses up its counter value.
        messageCounter++;

        try {
            // Sent to acsUrl under sessionKey; a failed exchange or a CRes that fails validation
            // surfaces as one of the three exception types below.
            challengeResponse = messageSender.exchange(acsUrl, challengeRequest, sessionKey);

            SdkUtils.validateCresMessage(challengeResponse, messageVersion, sdkTransactionId, acsTransactionId, threeDsServerTransId, requestCounter);

        } catch (ConnectionException e) {
            // A socket timeout also sends an error message to the ACS and skips the wait; other
            // connection errors only wait and report.
            if (e.code == ErrorCode.TRANSACTION_TIMED_OUT) {
                ErrorMessage2 errorMessage = messageFactory.createErrorMessage(ErrorCode.TRANSACTION_TIMED_OUT, "Transaction timed out", "Socket timout");
                messageSender.sendError(acsUrl, errorMessage);
                receiver.runtimeError(new RuntimeErrorEvent(ErrorCode.TRANSACTION_TIMED_OUT, "ACS server connection timeout"));
            } else {
                // Given the current time, so delta is about 0 and it sleeps the full two seconds
                // before the receiver hears.
                waitMinimumDelay(System.currentTimeMillis());
                receiver.runtimeError(new RuntimeErrorEvent(e.code, e.getMessage()));
            }
            challengeResponse = null;
        } catch (ErrorResponseException e) {
            waitMinimumDelay(System.currentTimeMillis());
            ProtocolErrorDetails errorDetails = new ProtocolErrorDetails(acsTransactionId, e.code, e.getMessage(), e.detail);
            receiver.protocolError(new DefaultProtocolErrorEvent(sdkTransactionId, errorDetails));
            challengeResponse = null;
        } catch (SdkException e) {
            handleSdkException(e);
            challengeResponse = null;
        }

        requestCounter++;

        // Each failure path above has already reported to the receiver; closing here ends the
        // flow.
        if (challengeResponse == null) {
            notifyClosed();
            return;
        }

        try {
            // A missing or unknown indicator throws SdkException, handled below as a protocol
            // error.
            if (isChallengeCompleted(challengeResponse)) {
                // If the exchange took 800 ms, this sleeps 1200 ms before completed.
                waitMinimumDelay(started);

                TransactionStatus transStatus = parseTransStatus(challengeResponse);
                receiver.completed(new DefaultCompletionEvent(sdkTransactionId, transStatus));
                notifyClosed();
                return;
            }

            Intent intent = buildChallengeIntent(challengeResponse, activity);

            // Registered under sdkTransactionId, the id the screen receives in its extras, before
            // the screen starts; close removes it.
            Registry.register(sdkTransactionId, this);

            // The first screen skips the wait, since doChallenge times its own progress dialog.
            if (!isFirstChallenge) {
                waitMinimumDelay(started);
            }
            Logger.log(LogLevel.DEBUG, "Starting new challenge activity " + intent.getComponent().getClassName());
            activity.startActivity(intent);
            Logger.log(LogLevel.DEBUG, "New activity started");
        } catch (SdkException e) {
            handleSdkException(e);
            notifyClosed();
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, e);
            ErrorMessage2 errorMessage = messageFactory.createErrorMessage(ErrorCode.RECEIVED_MESSAGE_INVALID, "Unknown error", e.getMessage());
            messageSender.sendError(acsUrl, errorMessage);
            receiver.runtimeError(new RuntimeErrorEvent(ErrorCode.RECEIVED_MESSAGE_INVALID, "Unknown error: " + e.getMessage()));
            notifyClosed();
        }
    }

    /**
     * Validates the CRes against its UI type and packs its fields into an intent for the matching
     * screen, throwing SdkException on the first missing or malformed element.
     */
    public final Intent buildChallengeIntent(ChallengeResponse challengeResponse, Activity activity) throws SdkException {
        // Start both logo downloads up front; the results are awaited below
        if (challengeResponse.psImage != null) {
            imageDownloader.download(imageDownloader.selectUrl(challengeResponse.psImage), challengeResponse.sdkTransID, ImageDownloader.ImageType.PS_LOGO);
        }
        if (challengeResponse.issuerImage != null) {
            imageDownloader.download(imageDownloader.selectUrl(challengeResponse.issuerImage), challengeResponse.sdkTransID, ImageDownloader.ImageType.ISSUER_LOGO);
        }

        // Awaited one after the other, each for up to 15 seconds, so logos can hold the screen
        // back up to 30 seconds; a failed or late download is only logged and leaves its path
        // null.
        AsyncTask<Void, Void, String> issuerLogoTask = null;
        if (challengeResponse.issuerImage != null) {
            issuerLogoTask = imageDownloader.download(imageDownloader.selectUrl(challengeResponse.issuerImage), challengeResponse.sdkTransID, ImageDownloader.ImageType.ISSUER_LOGO);
        }

        String issuerLogoPath = null;
        if (issuerLogoTask != null) {
            try {
                issuerLogoPath = issuerLogoTask.get(15L, TimeUnit.SECONDS);
            } catch (Exception e) {
                Logger.log(LogLevel.ERROR, "Error downloading issuerImage for transaction " + challengeResponse.sdkTransID + ": " + e.getMessage());
            }
        }

        AsyncTask<Void, Void, String> psLogoTask = null;
        if (challengeResponse.psImage != null) {
            psLogoTask = imageDownloader.download(imageDownloader.selectUrl(challengeResponse.psImage), challengeResponse.sdkTransID, ImageDownloader.ImageType.PS_LOGO);
        }

        String psLogoPath = null;
        if (psLogoTask != null) {
            try {
                psLogoPath = psLogoTask.get(15L, TimeUnit.SECONDS);
            } catch (Exception e) {
                Logger.log(LogLevel.ERROR, "Error downloading psImage for transaction " + challengeResponse.sdkTransID + ": " + e.getMessage());
            }
        }

        final Class activityClass;
        if (challengeResponse.acsUiType != null && !challengeResponse.acsUiType.isEmpty()) {
            try {
                // Unknown values throw IllegalArgumentException, turned into DATA_FORMAT_INVALID
                // below.
                final ChallengeUiType curChallengeUiType = ChallengeUiType.fromJsonValue(challengeResponse.acsUiType);
                // The first CRes fixes uiType; each later one must pass isCompatibleWith against
                // it.
                if (uiType != null) {
                    if (!uiType.isCompatibleWith(curChallengeUiType)) {
                        throw new SdkException(ErrorCode.DATA_FORMAT_INVALID, "UI type cannot be changed from during challenge process", "acsUiType");
                    }
                } else {
                    uiType = curChallengeUiType;
                }
            } catch (IllegalArgumentException e) {
                throw new SdkException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "acsUiType");
            }

            final ChallengeUiType challengeUiType;
            try {
                // Parsed again for this CRes; the branches below use this value, not the stored
                // uiType.
                challengeUiType = ChallengeUiType.fromJsonValue(challengeResponse.acsUiType);
            } catch (IllegalArgumentException e) {
                throw new SdkException(ErrorCode.DATA_FORMAT_INVALID, "Required message element is invalid", "acsUiType");
            }

            if (challengeUiType == ChallengeUiType.TEXT) {
                activityClass = TextChallengeActivity.class;

                // The three require calls after the combined check each demand one field, so a
                // TEXT CRes needs submitAuthenticationLabel, header, label and text all non-empty;
                // the combined check only sets the detail when all three are empty.
                requireSubmitAuthenticationLabel(challengeResponse);
                if ((challengeResponse.challengeInfoHeader == null || challengeResponse.challengeInfoHeader.isEmpty())
                        && (challengeResponse.challengeInfoLabel == null || challengeResponse.challengeInfoLabel.isEmpty())
                        && (challengeResponse.challengeInfoText == null || challengeResponse.challengeInfoText.isEmpty())) {
                    throw new SdkException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "challengeInfoHeader, challengeInfoLabel, challengeInfoText");
                }
                requireChallengeInfoHeader(challengeResponse);
                requireChallengeInfoText(challengeResponse);
                requireChallengeInfoLabel(challengeResponse);

            } else if (challengeUiType == ChallengeUiType.SINGLE_SELECT) {
                activityClass = SingleSelectChallengeActivity.class;
                validateSelectChallenge(challengeResponse);
            } else if (challengeUiType == ChallengeUiType.MULTI_SELECT) {
                activityClass = MultiSelectChallengeActivity.class;
                validateSelectChallenge(challengeResponse);
            } else if (challengeUiType == ChallengeUiType.OOB) {
                activityClass = OutOfBandChallengeActivity.class;
                if (challengeResponse.oobContinueLabel == null || challengeResponse.oobContinueLabel.isEmpty()) {
                    throw new SdkException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "oobContinueLabel");
                }
                // OOB needs oobContinueLabel, header and text; challengeInfoLabel is not checked.
                requireChallengeInfoHeader(challengeResponse);
                requireChallengeInfoText(challengeResponse);
                if ((challengeResponse.challengeInfoHeader == null || challengeResponse.challengeInfoHeader.isEmpty())
                        && (challengeResponse.challengeInfoText == null || challengeResponse.challengeInfoText.isEmpty())) {
                    throw new SdkException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "challengeInfoHeader, challengeInfoText");
                }
            } else if (challengeUiType == ChallengeUiType.HTML) {
                activityClass = HtmlChallengeActivity.class;

                // Among the screen fields, HTML needs only acsHTML.
                if (challengeResponse.acsHTML == null || challengeResponse.acsHTML.isEmpty()) {
                    throw new SdkException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "acsHtml");
                }

            } else {
                throw new SdkException(ErrorCode.DATA_FORMAT_INVALID, "Required message element is invalid", "acsUiType");
            }

            // Optional, but when present it must be Y or N in either case.
            if (challengeResponse.challengeInfoTextIndicator != null
                    && !"Y".equalsIgnoreCase(challengeResponse.challengeInfoTextIndicator)
                    && !"N".equalsIgnoreCase(challengeResponse.challengeInfoTextIndicator)) {
                throw new SdkException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "challengeInfoTextIndicator");
            }

            // These three are optional, but when present must hold more than whitespace: "  " is
            // refused.
            if (challengeResponse.resendInformationLabel != null && challengeResponse.resendInformationLabel.trim().isEmpty()) {
                throw new SdkException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "resendInformationLabel");
            }

            if (challengeResponse.acsHTMLRefresh != null && challengeResponse.acsHTMLRefresh.trim().isEmpty()) {
                throw new SdkException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "acsHTMLRefresh");
            }

            if (challengeResponse.challengeAddInfo != null && challengeResponse.challengeAddInfo.trim().isEmpty()) {
                throw new SdkException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "challengeAddInfo");
            }

            // Between 1 and 10 entries; each needs id and name of at most 64 chars, a
            // criticalityIndicator, and data whose string values total at most 8059 chars. No
            // extension is acted on, so after the whole list passes, any critical one ends the
            // flow with CRITICAL_EXTENSION_NOT_RECOGNIZED, e.g. critical ids a and b both appear
            // in the detail.
            if (challengeResponse.messageExtension != null) {
                List<String> criticalIds = new ArrayList<>();
                if (challengeResponse.messageExtension.isEmpty() || challengeResponse.messageExtension.size() > 10) {
                    throw new SdkException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "messagExtension");
                }
                for (MessageExtension m : challengeResponse.messageExtension) {
                    if (m.id.length() <= 64) {
                        if (m.name.length() <= 64) {
                            if (m.criticalityIndicator != null) {
                                if (m.criticalityIndicator) {
                                    criticalIds.add(m.id);
                                }
                                int length = 0;
                                for (Map.Entry<?, ?> e : ((Map<?, ?>) m.data).entrySet()) {
                                    // data must be a map of strings; any other value type throws
                                    // ClassCastException, handled in showChallenge as
                                    // RECEIVED_MESSAGE_INVALID.
                                    length += ((String) e.getValue()).length();
                                }
                                if (length > 8059) {
                                    throw new SdkException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "messagExtension.data");
                                }
                            } else {
                                throw new SdkException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "messagExtension.criticalityIndicator");
                            }
                        } else {
                            throw new SdkException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "messagExtension.name");
                        }
                    } else {
                        throw new SdkException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "messagExtension.id");
                    }

                }
                if (!criticalIds.isEmpty()) {
                    throw new SdkException(ErrorCode.CRITICAL_EXTENSION_NOT_RECOGNIZED, "Critical message extension not recognized", SdkUtils.joinList(criticalIds));
                }
            }

            // The screen gets all display data as extras, plus sdkTransactionId to reach this
            // transaction.
            Intent challengeIntent = new Intent(activity, activityClass);
            challengeIntent.putExtra("sdkTransactionId", sdkTransactionId);
            challengeIntent.putExtra("messageVersion", messageVersion);
            challengeIntent.putExtra("challengeInfoText", challengeResponse.challengeInfoText);
            challengeIntent.putExtra("challengeInfoTextIndicator", challengeResponse.challengeInfoTextIndicator);
            challengeIntent.putExtra("challengeInfoHeader", challengeResponse.challengeInfoHeader);
            challengeIntent.putExtra("challengeInfoLabel", challengeResponse.challengeInfoLabel);
            // An OOB screen shows oobContinueLabel on its submit button.
            challengeIntent.putExtra("submitAuthenticationLabel", challengeUiType == ChallengeUiType.OOB ? challengeResponse.oobContinueLabel : challengeResponse.submitAuthenticationLabel);
            if (challengeUiType == ChallengeUiType.TEXT) {
                challengeIntent.putExtra("resendInformationLabel", challengeResponse.resendInformationLabel);
            } else if (challengeUiType == ChallengeUiType.SINGLE_SELECT || challengeUiType == ChallengeUiType.MULTI_SELECT) {
                challengeIntent.putParcelableArrayListExtra("challengeSelectInfo", challengeResponse.challengeSelectInfo);
            }
            challengeIntent.putExtra("whyInfoLabel", challengeResponse.whyInfoLabel);
            challengeIntent.putExtra("whyInfoText", challengeResponse.whyInfoText);
            challengeIntent.putExtra("expandInfoLabel", challengeResponse.expandInfoLabel);
            challengeIntent.putExtra("expandInfoText", challengeResponse.expandInfoText);
            challengeIntent.putExtra("issuerLogoPath", issuerLogoPath);
            challengeIntent.putExtra("psLogoPath", psLogoPath);
            challengeIntent.putExtra("acsHtml", challengeResponse.acsHTML);
            challengeIntent.putExtra("acsHTMLRefresh", challengeResponse.acsHTMLRefresh);
            challengeIntent.putExtra("challengeAddInfo", challengeResponse.challengeAddInfo);
            challengeIntent.putExtra("uiCustomization", uiCustomization);

            return challengeIntent;
        } else {
            // Reached when acsUiType is null or empty.
            throw new SdkException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "acsUiType");
        }
    }

    /**
     * Waits two seconds, then sends an error message with the same code and detail to the ACS and
     * a protocolError to the receiver. It does not close; each caller does that.
     */
    public final void handleSdkException(SdkException e) {
        Logger.log(LogLevel.ERROR, e);
        waitMinimumDelay(System.currentTimeMillis());
        ErrorMessage2 errorMessage = messageFactory.createErrorMessage(e.code, e.getMessage(), e.detail);
        messageSender.sendError(acsUrl, errorMessage);
        ProtocolErrorDetails errorDetails = new ProtocolErrorDetails(acsTransactionId, e.code.code, e.getMessage(), e.detail);
        receiver.protocolError(new DefaultProtocolErrorEvent(sdkTransactionId, errorDetails));
    }

    /**
     * Matches jsonValue case-insensitively; blank gives REQUIRED_DATA_MISSING, an unknown value
     * DATA_FORMAT_INVALID.
     */
    public final TransactionStatus parseTransStatus(ChallengeResponse challengeResponse) throws SdkException {
        if (challengeResponse.transStatus == null || challengeResponse.transStatus.trim().isEmpty()) {
            throw new SdkException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "transStatus");
        }

        for (TransactionStatus status : TransactionStatus.values()) {
            if (status.jsonValue.equalsIgnoreCase(challengeResponse.transStatus)) {
                return status;
            }
        }
        throw new SdkException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "transStatus");
    }

    /**
     * True only for YES; any other known value means the challenge goes on with another screen.
     */
    public final boolean isChallengeCompleted(ChallengeResponse challengeResponse) throws SdkException {
        if (challengeResponse.challengeCompletionInd == null || challengeResponse.challengeCompletionInd.trim().isEmpty()) {
            throw new SdkException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "challengeCompletionInd");
        }

        for (ChallengeCompletionInd completionInd : ChallengeCompletionInd.values()) {
            if (completionInd.jsonValue.equalsIgnoreCase(challengeResponse.challengeCompletionInd)) {
                return ChallengeCompletionInd.YES == completionInd;
            }
        }
        throw new SdkException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "challengeCompletionInd");
    }

    /**
     * Sent with the next counter value and BY_CARDHOLDER through send, so no CRes is processed;
     * errors are only logged. It does not check the closed flag, since cancel calls it after
     * close.
     */
    public final void sendCancelRequest() {
        try {
            ChallengeRequest cancelMessage = messageFactory.createChallengeRequest();
            cancelMessage.sdkCounterStoA = String.format("%03d", messageCounter);
            cancelMessage.challengeCancel = CancelReason.BY_CARDHOLDER;

            messageCounter++;

            messageSender.send(acsUrl, cancelMessage, sessionKey);
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "Error sending cancel CReq to ACS", e);
        }
    }

    /**
     * Guard used at the entry points and before each later exchange.
     */
    public final void ensureNotClosed() throws SDKRuntimeException {
        if (closed.get()) {
            Logger.log(LogLevel.ERROR, "Transaction closed");
            throw new SDKRuntimeException("Transaction closed");
        }
    }

    /**
     * Presence checks only; doChallenge checks the signed content itself afterwards.
     */
    public final void validateParameters(ChallengeParameters challengeParameters) throws InvalidInputException {
        if (challengeParameters == null) {
            throw new InvalidInputException("Challenge parameters cannot be null");
        }
        if (challengeParameters.getAcsTransactionID() == null) {
            throw new InvalidInputException("ACS transaction id cannot be null");
        }
        if (challengeParameters.get3DSServerTransactionID() == null) {
            throw new InvalidInputException("3DS server transaction id cannot be null");
        }
        if (challengeParameters.getAcsRefNumber() == null) {
            throw new InvalidInputException("ACS reference number cannot be null");
        }
        if (challengeParameters.getAcsSignedContent() == null) {
            throw new InvalidInputException("ACS content cannot be null");
        }
    }

    /**
     * Minutes to milliseconds in int arithmetic, e.g. 5 gives 300000; the product stays in range
     * up to 35791 minutes. On expiry it closes and broadcasts, sends an error message to the ACS
     * and calls timedout; if the transaction was already closed, notifyClosed throws and only the
     * log entry remains.
     */
    public final void startTimeout(int timeout, ChallengeStatusReceiver receiver) {
        timeoutTimer = new TimeoutTimer(sdkTransactionId, timeout * 60 * 1000, () -> {
            try {
                notifyClosed();
                ErrorMessage2 errorMessage = messageFactory.createErrorMessage(ErrorCode.TRANSACTION_TIMED_OUT, "Transaction timed out", "Transaction timeout expired");
                messageSender.sendError(acsUrl, errorMessage);
                receiver.timedout();
            } catch (Exception e) {
                Logger.log(LogLevel.ERROR, "Error executing onTimeout action", e);
            }
        });
        timeoutTimer.start();
    }

    /**
     * Closes, then sends a local broadcast carrying sdkTransactionId, which only receivers in this
     * app process get. If already closed, close throws and no broadcast goes out.
     */
    public final void notifyClosed() {
        close();

        try {
            // Receivers must filter on this exact action string.
            Intent closeTransactionIntent = new Intent("ru.lorvimex.tds.sdk.transaction.TRANSACTION_CLOSED_ACTION");
            closeTransactionIntent.putExtra("sdkTransactionId", sdkTransactionId);

            LocalBroadcastManager.getInstance(context).sendBroadcast(closeTransactionIntent);
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, e);
        }
    }

    public final void requireSubmitAuthenticationLabel(ChallengeResponse challengeResponse) throws SdkException {
        if (challengeResponse.submitAuthenticationLabel == null || challengeResponse.submitAuthenticationLabel.isEmpty()) {
            throw new SdkException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "submitAuthenticationLabel");
        }
    }

    public final void requireChallengeInfoText(ChallengeResponse challengeResponse) throws SdkException {
        if (challengeResponse.challengeInfoText == null || challengeResponse.challengeInfoText.isEmpty()) {
            throw new SdkException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "challengeInfoText");
        }
    }

    public final void requireChallengeInfoHeader(ChallengeResponse challengeResponse) throws SdkException {
        if (challengeResponse.challengeInfoHeader == null || challengeResponse.challengeInfoHeader.isEmpty()) {
            throw new SdkException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "challengeInfoHeader");
        }
    }

    public final void requireChallengeInfoLabel(ChallengeResponse challengeResponse) throws SdkException {
        if (challengeResponse.challengeInfoLabel == null || challengeResponse.challengeInfoLabel.isEmpty()) {
            throw new SdkException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "challengeInfoLabel");
        }
    }

    /**
     * Select screens need the submit label, header, text, info label and at least one option.
     */
    public final void validateSelectChallenge(ChallengeResponse challengeResponse) throws SdkException {
        requireSubmitAuthenticationLabel(challengeResponse);
        requireChallengeInfoHeader(challengeResponse);
        requireChallengeInfoText(challengeResponse);
        requireChallengeInfoLabel(challengeResponse);
        if (challengeResponse.challengeSelectInfo == null || challengeResponse.challengeSelectInfo.isEmpty()) {
            throw new SdkException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "challengeSelectInfo");
        }
    }

    // Sleeps so that at least two seconds pass since the given start time
    public final void waitMinimumDelay(long started) {
        // If started was 300 ms ago, this sleeps 1700 ms; an interrupt ends the sleep early
        // without notice.
        long delta = new Date().getTime() - started;
        if (delta < 2000L) {
            Logger.log(LogLevel.INFO, "Sleeping for progressDialog " + delta + " ms");
            try {
                Thread.sleep(2000L - Math.abs(delta));
            } catch (InterruptedException ignored) {
            }
        }
    }
}
