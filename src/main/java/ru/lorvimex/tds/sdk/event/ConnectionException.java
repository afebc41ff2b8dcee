package ru.lorvimex.tds.sdk.event;

/**
 * The ACS could not be reached or did not answer in time (TRANSACTION_TIMED_OUT).
 */
public class ConnectionException extends Exception {

    public final ErrorCode code;

    public ConnectionException(ErrorCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
