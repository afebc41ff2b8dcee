/*
 * The Y and N strings of challengeCompletionInd, kept in jsonValue.
 */
package ru.lorvimex.tds.sdk.message;

public enum ChallengeCompletionInd {

    YES("Y"),
    NO("N");

    public final String jsonValue;

    ChallengeCompletionInd(String jsonValue) {
        this.jsonValue = jsonValue;
    }
}
