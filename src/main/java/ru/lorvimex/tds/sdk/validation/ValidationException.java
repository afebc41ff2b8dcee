/*
 * A checked exception that carries, besides its message, the name of the field that failed
 * validation.
 */
package ru.lorvimex.tds.sdk.validation;

public class ValidationException extends Exception {

    public final String fieldInError;

    public ValidationException(String message, String fieldInError) {
        super(message);
        this.fieldInError = fieldInError;
    }
}
