package ru.lorvimex.tds.sdk.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes its challenge screen when the transaction-closed broadcast names the screen's
 * transaction; broadcasts for other transactions are ignored.
 */
public class TransactionClosedReceiver extends BroadcastReceiver {

    public final String sdkTransactionId;
    public final ChallengeView view;

    public TransactionClosedReceiver(String sdkTransactionId, ChallengeView view) {
        this.sdkTransactionId = sdkTransactionId;
        this.view = view;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (sdkTransactionId != null && sdkTransactionId.equals(intent.getStringExtra("sdkTransactionId"))) {
            view.closeActivity();
        }
    }
}
