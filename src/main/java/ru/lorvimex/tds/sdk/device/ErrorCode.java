/*
 * Four fixed error codes, each tied to a short code string.
 */
package ru.lorvimex.tds.sdk.device;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ErrorCode {

    MARKET_OR_REGIONAL_RESTRICTION("RE01"),
    PARAM_NOT_SUPPORTED("RE02"),
    PERMISSION_REQUIRED("RE03"),
    VALUE_IS_BLANK("RE04");

    public final String code;

    ErrorCode(String code) {
        this.code = code;
    }

    @NonNull
    @Override
    @JsonValue
    public String toString() {
        return code;
    }
}
