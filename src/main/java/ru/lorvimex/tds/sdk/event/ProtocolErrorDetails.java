/*
 * Carries the four values a protocol error reports: transaction id, error code, description and
 * details. The constructor stores its arguments in final public fields without checking them. Each
 * getter returns its field as it is, so a null argument comes back as null.
 */
package ru.lorvimex.tds.sdk.event;

import com.evbeno.sdk.spec.ErrorMessage;

public class ProtocolErrorDetails implements ErrorMessage {

    public final String transactionId;
    public final String errorCode;
    public final String errorDescription;
    public final String errorDetails;

    public ProtocolErrorDetails(String transactionId, String errorCode, String errorDescription, String errorDetails) {
        this.transactionId = transactionId;
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
        this.errorDetails = errorDetails;
    }

    @Override
    public String getTransactionID() {
        return transactionId;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public String getErrorDetails() {
        return errorDetails;
    }
}
