/*
 * Carries an SDK transaction id and an ErrorMessage as a ProtocolErrorEvent. Both are set once at
 * construction, and the two getters return them unchanged, null included if null was passed.
 */
package ru.lorvimex.tds.sdk.event;

import com.evbeno.sdk.spec.ErrorMessage;
import com.evbeno.sdk.spec.ProtocolErrorEvent;

/** Поставщик данных об ошибках протокола. */
public class DefaultProtocolErrorEvent implements ProtocolErrorEvent {

    public final String transactionId;
    public final ErrorMessage errorMessage;

    public DefaultProtocolErrorEvent(final String transactionId, final ErrorMessage errorMessage) {
        this.transactionId = transactionId;
        this.errorMessage = errorMessage;
    }

    @Override
    public String getSDKTransactionID() {
        return transactionId;
    }

    @Override
    public ErrorMessage getErrorMessage() {
        return errorMessage;
    }
}
