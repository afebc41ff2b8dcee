package ru.lorvimex.tds.sdk.challenge2;

import android.app.Activity;

import ru.lorvimex.tds.sdk.message.ResendChallengeOption;

/**
 * What a challenge screen calls on its transaction, found through Registry.
 */
public interface ChallengeCallback {

    void sendChallengeRequest(Activity activity, String userInput, ResendChallengeOption resendChallenge, boolean oobContinue);

    void cancel();

    void handleEmptyInput();
}
