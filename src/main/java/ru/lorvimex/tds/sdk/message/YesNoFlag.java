/*
 * A general Y/N flag with its protocol letter in jsonValue.
 */
package ru.lorvimex.tds.sdk.message;

public enum YesNoFlag {

    YES("Y"),
    NO("N");

    public final String jsonValue;

    YesNoFlag(String jsonValue) {
        this.jsonValue = jsonValue;
    }
}
