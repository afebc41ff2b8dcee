package com.evbeno.sdk.spec;

/**
 * Implemented by the app; exactly one of these is called when a challenge flow ends.
 */
public interface ChallengeStatusReceiver {

    void completed(CompletionEvent completionEvent);

    void cancelled();

    void timedout();

    void protocolError(ProtocolErrorEvent protocolErrorEvent);

    void runtimeError(RuntimeErrorEvent runtimeErrorEvent);
}
