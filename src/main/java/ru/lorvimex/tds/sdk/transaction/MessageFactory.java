/*
 * Stamps each outgoing CReq and error message with the same four values fixed at construction: the
 * 3DS server, ACS and SDK transaction ids and the message version. Each call returns a new message
 * object, so a caller fills in its per-message fields without touching earlier messages.
 */
package ru.lorvimex.tds.sdk.transaction;

import ru.lorvimex.tds.sdk.event.ErrorCode;
import ru.lorvimex.tds.sdk.message.ChallengeRequest;
import ru.lorvimex.tds.sdk.message.ErrorMessage2;
import ru.lorvimex.tds.sdk.model.MessageType;

/**
 * Builds the CReqs and error messages of one transaction, each with its ids and message version.
 */
public class MessageFactory {

    public final String threeDsServerTransId;
    public final String acsTransactionId;
    public final String sdkTransactionId;
    public final String messageVersion;

    public MessageFactory(String threeDsServerTransId, String acsTransactionId, String sdkTransactionId, String messageVersion) {
        this.threeDsServerTransId = threeDsServerTransId;
        this.acsTransactionId = acsTransactionId;
        this.sdkTransactionId = sdkTransactionId;
        this.messageVersion = messageVersion;
    }

    /**
     * Only the ids, the message type and the version are set here; the caller adds the answer or
     * cancel fields.
     */
    public ChallengeRequest createChallengeRequest() {
        ChallengeRequest request = new ChallengeRequest();
        request.threeDSServerTransID = threeDsServerTransId;
        request.acsTransID = acsTransactionId;
        request.sdkTransID = sdkTransactionId;
        request.messageType = MessageType.CREQ.strValue;
        request.messageVersion = messageVersion;
        return request;
    }

    /**
     * The error is the SDK's ("C") and concerns the CRes it received.
     */
    public ErrorMessage2 createErrorMessage(ErrorCode code, String description, String detail) {
        ErrorMessage2 message = new ErrorMessage2();
        message.threeDSServerTransID = threeDsServerTransId;
        message.acsTransID = acsTransactionId;
        message.sdkTransID = sdkTransactionId;
        message.messageType = MessageType.ERRO.strValue;
        message.messageVersion = messageVersion;
        // The description and detail are copied as given, with no null or length check.
        message.errorCode = code.code;
        message.errorComponent = "C";
        message.errorDescription = description;
        message.errorDetail = detail;
        message.errorMessageType = MessageType.CRES.strValue;
        return message;
    }
}
