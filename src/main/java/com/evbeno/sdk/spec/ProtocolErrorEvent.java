/*
 * What protocolError receives: the SDK transaction id and the error message details.
 */
package com.evbeno.sdk.spec;

public interface ProtocolErrorEvent {

    String getSDKTransactionID();

    ErrorMessage getErrorMessage();
}
