package ru.lorvimex.tds.sdk.event;

/**
 * A protocol failure found by the SDK: the code and detail go into the error message for the ACS.
 */
public class SdkException extends Exception {

    public final ErrorCode code;
    public final String detail;

    public SdkException(ErrorCode code, String message, String detail) {
        super(message);
        this.code = code;
        this.detail = detail;
    }
}
