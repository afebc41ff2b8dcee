/*
 * Keeps the six authentication request values in final fields set once by the constructor, and
 * returns each one unchanged from the matching getter of AuthenticationRequestParameters. Nothing
 * is checked or copied, so a null passed in comes back as null.
 */
package ru.lorvimex.tds.sdk.transaction;

import com.evbeno.sdk.spec.AuthenticationRequestParameters;

/**
 * The values the app sends to its 3DS server for the authentication request.
 */
public class DefaultAuthenticationRequestParameters implements AuthenticationRequestParameters {

    /**
     * The fields are public as well as final, so code can read them directly besides through the
     * getters, but nothing can reassign them after construction.
     */
    public final String sdkTransactionId;
    public final String deviceData;
    public final String sdkEphemeralPublicKey;
    public final String sdkAppId;
    public final String sdkReferenceNumber;
    public final String messageVersion;

    /**
     * All six arguments are Strings, so swapping two still compiles but makes a getter return the
     * wrong value.
     */
    public DefaultAuthenticationRequestParameters(String sdkTransactionId, String deviceData, String sdkEphemeralPublicKey,
                                                  String sdkAppId, String sdkReferenceNumber, String messageVersion) {
        this.sdkTransactionId = sdkTransactionId;
        this.deviceData = deviceData;
        this.sdkEphemeralPublicKey = sdkEphemeralPublicKey;
        this.sdkAppId = sdkAppId;
        this.sdkReferenceNumber = sdkReferenceNumber;
        this.messageVersion = messageVersion;
    }

    @Override
    public String getSDKTransactionID() {
        return sdkTransactionId;
    }

    @Override
    public String getDeviceData() {
        return deviceData;
    }

    @Override
    public String getSDKEphemeralPublicKey() {
        return sdkEphemeralPublicKey;
    }

    @Override
    public String getSDKAppID() {
        return sdkAppId;
    }

    @Override
    public String getSDKReferenceNumber() {
        return sdkReferenceNumber;
    }

    @Override
    public String getMessageVersion() {
        return messageVersion;
    }
}
