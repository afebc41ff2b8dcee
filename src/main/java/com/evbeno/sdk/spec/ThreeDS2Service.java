/*
 * Declares the SDK entry points: initialize with a context, configuration, locale and UI settings,
 * create a transaction for a directory server and message version, read the version and warnings,
 * and clean up. Its declared exceptions signal that initialize must come first and must not be
 * repeated.
 */
package com.evbeno.sdk.spec;

import android.content.Context;

import java.util.List;

public interface ThreeDS2Service {

    void initialize(
            Context context,
            ConfigParameters configParameters,
            String locale,
            UiCustomization uiCustomization) throws InvalidInputException, SDKAlreadyInitializedException, SDKRuntimeException;

    Transaction createTransaction(String directoryServerID, String messageVersion) throws InvalidInputException, SDKNotInitializedException, SDKRuntimeException;

    void cleanup(Context context) throws SDKNotInitializedException;

    String getSDKVersion() throws SDKNotInitializedException, SDKRuntimeException;

    List<Warning> getWarnings() throws SDKNotInitializedException;
}
