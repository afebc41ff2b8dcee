/*
 * Reason put in a CReq's challengeCancel. Jackson writes it as its code, "01" for BY_CARDHOLDER.
 */
package ru.lorvimex.tds.sdk.message;

import com.fasterxml.jackson.annotation.JsonValue;

public enum CancelReason {

    BY_CARDHOLDER("01");

    @JsonValue
    public final String jsonValue;

    CancelReason(String jsonValue) {
        this.jsonValue = jsonValue;
    }
}
