/*
 * What completed receives: the SDK transaction id and the final transaction status.
 */
package com.evbeno.sdk.spec;

public interface CompletionEvent {

    String getSDKTransactionID();

    String getTransactionStatus();
}
