/*
 * A security warning, known to the app only by its id.
 */
package com.evbeno.sdk.spec;

public interface Warning {

    String getID();
}
