/*
 * Unchecked exception for an input the SDK refuses, as declared by the customization setters.
 */
package com.evbeno.sdk.spec;

public class InvalidInputException extends RuntimeException {

    public InvalidInputException(String message) {
        super(message);
    }
}
