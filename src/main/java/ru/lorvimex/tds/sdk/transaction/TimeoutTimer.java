package ru.lorvimex.tds.sdk.transaction;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import ru.lorvimex.tds.sdk.concurrent.BackgroundExecutor;

/**
 * Runs the action once the timeout has passed on the main looper's clock. The action itself runs
 * on the background executor, since it talks to the ACS.
 */
public class TimeoutTimer {

    public final String sdkTransactionId;
    public final long timeoutMillis;
    public final Runnable action;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public TimeoutTimer(String sdkTransactionId, long timeoutMillis, Runnable action) {
        this.sdkTransactionId = sdkTransactionId;
        this.timeoutMillis = timeoutMillis;
        this.action = action;
    }

    public void start() {
        // The transaction id is the token, so cancel removes only this timer's callback.
        handler.postAtTime(() -> BackgroundExecutor.EXECUTOR.execute(action), sdkTransactionId, SystemClock.uptimeMillis() + timeoutMillis);
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(sdkTransactionId);
    }
}
