/*
 * Unchecked exception with only a message, so callers need not declare it.
 */
package com.evbeno.sdk.spec;

public class SDKNotInitializedException extends RuntimeException {

    public SDKNotInitializedException(String message) {
        super(message);
    }
}
