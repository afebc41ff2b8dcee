/*
 * Shows an out-of-band challenge screen built from the intent's info text, extra info and label,
 * styled when a UI customization is set. Submit sends a request with no data and the last argument
 * true, while the select challenges here pass false.
 */
package ru.lorvimex.tds.sdk.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.challenge.ChallengeNativeActivity;
import ru.lorvimex.tds.sdk.message.MessageVersion;
import ru.lorvimex.tds.sdk.message.ResendChallengeOption;
import ru.lorvimex.tds.sdk.ui.ChallengeOutOfBandFragment;

public class OutOfBandChallengeActivity extends ChallengeNativeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String version = intent.getStringExtra("messageVersion");

        CharSequence infoText = intent.getStringExtra("challengeInfoText");
        CharSequence addInfo = intent.getStringExtra("challengeAddInfo");
        CharSequence infoLabel = intent.getStringExtra("challengeInfoLabel");

        if (uiCustomization != null) {
            infoText = buildStyledTitle(
                    intent.getStringExtra("challengeInfoText"),
                    uiCustomization.getLabelCustomization(),
                    Typeface.NORMAL
            );
            addInfo = buildStyledTitle(
                    intent.getStringExtra("challengeAddInfo"),
                    uiCustomization.getLabelCustomization(),
                    Typeface.NORMAL
            );
            // Only the label is styled bold; the text and extra info use the normal style.
            infoLabel = buildStyledTitle(
                    intent.getStringExtra("challengeInfoLabel"),
                    uiCustomization.getLabelCustomization(),
                    Typeface.BOLD
            );
        }

        Fragment fragment = new ChallengeOutOfBandFragment();
        Bundle args = new Bundle();
        args.putCharSequence("challengeInfoText", infoText);
        args.putCharSequence("challengeAddInfo", addInfo);
        // The label reaches the fragment only for message version 2.1.0; for any other version the
        // fragment gets no label argument.
        if (MessageVersion.V2_1_0.strValue.equals(version)) {
            args.putCharSequence("challengeInfoLabel", infoLabel);
        }
        fragment.setArguments(args);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.challengeFragmentContainer, fragment)
                .commit();

        submitButton.setOnClickListener(view -> {
            showProgressView();
            // No input is collected on this screen, so the data argument is null.
            challengeCallback.sendChallengeRequest(this, null, ResendChallengeOption.NO, true);
        });
    }
}
