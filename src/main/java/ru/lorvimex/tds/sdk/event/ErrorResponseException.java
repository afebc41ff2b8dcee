package ru.lorvimex.tds.sdk.event;

/**
 * The ACS answered with its own error message; code, description and detail are the ACS's.
 */
public class ErrorResponseException extends Exception {

    public final String code;
    public final String detail;

    public ErrorResponseException(String code, String message, String detail) {
        super(message);
        this.code = code;
        this.detail = detail;
    }
}
