/*
 * Unchecked SDK failure built from a message, a cause or both. MessageSender.exchange turns one
 * thrown by JWE decryption into an SdkException.
 */
package com.evbeno.sdk.spec;

public class SDKRuntimeException extends RuntimeException {

    public SDKRuntimeException(String message) {
        super(message);
    }

    public SDKRuntimeException(Throwable cause) {
        super(cause);
    }

    public SDKRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
