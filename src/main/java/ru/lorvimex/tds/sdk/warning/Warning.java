/*
 * Implements the spec Warning with only an identifier, which getID returns unchanged.
 */
package ru.lorvimex.tds.sdk.warning;

public class Warning implements com.evbeno.sdk.spec.Warning {

    public final String id;

    public Warning(String id) {
        this.id = id;
    }

    @Override
    public String getID() {
        return id;
    }
}
