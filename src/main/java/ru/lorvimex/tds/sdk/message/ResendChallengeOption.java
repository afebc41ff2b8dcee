/*
 * Y/N value of a CReq's resendChallenge. @JsonValue makes Jackson write the letter, not the
 * constant name.
 */
package ru.lorvimex.tds.sdk.message;

import com.fasterxml.jackson.annotation.JsonValue;

public enum ResendChallengeOption {

    YES("Y"),
    NO("N");

    @JsonValue
    public final String jsonValue;

    ResendChallengeOption(String jsonValue) {
        this.jsonValue = jsonValue;
    }
}
