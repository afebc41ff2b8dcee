/*
 * Carries a transaction's end result as a CompletionEvent: the SDK transaction id, and the status
 * enum that callers receive as its jsonValue string.
 */
package ru.lorvimex.tds.sdk.transaction;

import com.evbeno.sdk.spec.CompletionEvent;

import ru.lorvimex.tds.sdk.message.TransactionStatus;

public class DefaultCompletionEvent implements CompletionEvent {

    public final String sdkTransactionId;
    public final TransactionStatus transactionStatus;

    public DefaultCompletionEvent(final String sdkTransactionId, final TransactionStatus transactionStatus) {
        this.sdkTransactionId = sdkTransactionId;
        this.transactionStatus = transactionStatus;
    }

    @Override
    public String getSDKTransactionID() {
        return sdkTransactionId;
    }

    @Override
    public String getTransactionStatus() {
        // Throws NullPointerException when the event was built with a null status.
        return transactionStatus.jsonValue;
    }
}
