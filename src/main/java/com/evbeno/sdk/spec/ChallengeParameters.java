package com.evbeno.sdk.spec;

/**
 * Values the 3DS server returns in its authentication response; the app hands them to doChallenge.
 */
public interface ChallengeParameters {

    String get3DSServerTransactionID();

    String getAcsTransactionID();

    String getAcsRefNumber();

    String getAcsSignedContent();
}
