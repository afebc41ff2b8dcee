/*
 * One authentication as the app sees it. First take the request values to send to the 3DS server,
 * then pass the server's answer and a receiver to doChallenge, as the example does in that order.
 */
package com.evbeno.sdk.spec;

import android.app.Activity;
import android.app.ProgressDialog;

public interface Transaction {

    AuthenticationRequestParameters getAuthenticationRequestParameters() throws SDKRuntimeException;

    void doChallenge(Activity activity, ChallengeParameters challengeParameters, ChallengeStatusReceiver receiver, int timeout) throws InvalidInputException, SDKRuntimeException;

    ProgressDialog getProgressView(Activity activity) throws InvalidInputException;

    void close();
}
