/*
 * What runtimeError receives: an error code and a message, both as strings.
 */
package com.evbeno.sdk.spec;

public interface RuntimeErrorEvent {

    String getErrorCode();

    String getErrorMessage();
}
