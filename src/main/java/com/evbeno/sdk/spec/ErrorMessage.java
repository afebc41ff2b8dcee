/*
 * Error details inside a protocol error event; ProtocolErrorDetails implements it.
 */
package com.evbeno.sdk.spec;

public interface ErrorMessage {

    String getTransactionID();

    String getErrorCode();

    String getErrorDescription();

    String getErrorDetails();
}
