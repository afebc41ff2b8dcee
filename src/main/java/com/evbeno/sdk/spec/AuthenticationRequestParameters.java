/*
 * Values the SDK produces for the app's authentication request to the 3DS server. authenticate
 * copies each into the JSON body.
 */
package com.evbeno.sdk.spec;

public interface AuthenticationRequestParameters {

    String getSDKTransactionID();

    String getDeviceData();

    String getSDKEphemeralPublicKey();

    String getSDKAppID();

    String getSDKReferenceNumber();

    String getMessageVersion();
}
