package ru.lorvimex.tds.sdk.device;

/**
 * Thrown by a device parameter that this Android release cannot give; it is reported as RE02.
 */
public class ParamNotSupportedException extends RuntimeException {

    public ParamNotSupportedException(String message) {
        super(message);
    }
}
