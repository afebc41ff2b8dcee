/*
 * Y and N transaction statuses, kept as strings in jsonValue.
 */
package ru.lorvimex.tds.sdk.message;

public enum TransactionStatus {

    AUTHENTICATED("Y"),
    NOT_AUTHENTICATED("N");

    public final String jsonValue;

    TransactionStatus(String jsonValue) {
        this.jsonValue = jsonValue;
    }
}
