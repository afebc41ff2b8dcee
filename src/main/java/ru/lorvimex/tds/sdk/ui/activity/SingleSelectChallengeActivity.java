/*
 * Shows a challenge with one choice among radio buttons and sends the chosen option's tag as the
 * challenge data. onCreate styles the label when a UI customization is set and passes it with the
 * option list to a fragment. Submit reads the checked button from the fragment's radio group.
 */
package ru.lorvimex.tds.sdk.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.challenge.ChallengeNativeActivity;
import ru.lorvimex.tds.sdk.message.ResendChallengeOption;
import ru.lorvimex.tds.sdk.ui.ChallengeSingleSelectFragment;

public class SingleSelectChallengeActivity extends ChallengeNativeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        CharSequence infoLabel = intent.getStringExtra("challengeInfoLabel");
        if (uiCustomization != null) {
            infoLabel = buildStyledTitle(
                    intent.getStringExtra("challengeInfoLabel"),
                    uiCustomization.getLabelCustomization(),
                    Typeface.NORMAL
            );
        }

        Fragment fragment = new ChallengeSingleSelectFragment();
        Bundle args = new Bundle();
        args.putCharSequence("challengeInfoLabel", infoLabel);
        args.putParcelableArrayList("challengeSelectInfo", intent.getParcelableArrayListExtra("challengeSelectInfo"));
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.challengeFragmentContainer, fragment)
                .commit();

        submitButton.setOnClickListener(view -> {
            RadioGroup infoGroup = findViewById(R.id.challengeSelectInfoRadioGroup);
            if (infoGroup != null) {
                // Stays null when nothing is checked or the id finds no view, and null is then
                // sent as the data.
                String checkedItem = null;
                int id = infoGroup.getCheckedRadioButtonId();
                // RadioGroup reports -1 when no button is checked, so the lookup is skipped.
                if (id >= 0) {
                    RadioButton selected = findViewById(id);
                    if (selected != null) {
                        // Each radio button's tag must hold its option name as a String.
                        checkedItem = (String) selected.getTag();
                    }
                }
                showProgressView();
                challengeCallback.sendChallengeRequest(this, checkedItem, ResendChallengeOption.NO, false);
            } else {
                // With no radio group in the layout, the challenge is cancelled rather than sent.
                challengeCallback.cancel();
            }
        });
    }
}
