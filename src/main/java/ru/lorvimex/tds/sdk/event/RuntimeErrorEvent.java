/*
 * The SDK's runtime error event: an ErrorCode and a message, shown to the app through the spec
 * interface.
 */
package ru.lorvimex.tds.sdk.event;

public class RuntimeErrorEvent implements com.evbeno.sdk.spec.RuntimeErrorEvent {

    public final ErrorCode errorCode;
    public final String errorMessage;

    public RuntimeErrorEvent(final ErrorCode errorCode, final String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String getErrorCode() {
        // Gives the protocol string of the code, e.g. "405" for SYSTEM_CONNECTION_FAILURE.
        return errorCode.code;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }
}
