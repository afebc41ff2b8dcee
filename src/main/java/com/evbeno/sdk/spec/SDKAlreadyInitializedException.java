/*
 * Unchecked exception with only a message, so callers need not declare it.
 */
package com.evbeno.sdk.spec;

public class SDKAlreadyInitializedException extends RuntimeException {

    public SDKAlreadyInitializedException(String message) {
        super(message);
    }
}
