package ru.lorvimex.tds.sdk.transaction;

/**
 * A challenge screen that the transaction can close.
 */
public interface ChallengeView {

    void closeActivity();
}
