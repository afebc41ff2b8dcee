/*
 * Protocol versions the SDK knows; 2.1.0 is the only one.
 */
package ru.lorvimex.tds.sdk.message;

public enum MessageVersion {

    V2_1_0("2.1.0");

    public final String strValue;

    MessageVersion(String strValue) {
        this.strValue = strValue;
    }
}
