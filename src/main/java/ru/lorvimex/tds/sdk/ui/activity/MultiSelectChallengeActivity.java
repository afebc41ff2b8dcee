/*
 * Shows a challenge in which the user may tick several options, and sends the names of the ticked
 * options as the challenge data. onCreate styles the info label when a UI customization is set. It
 * then passes the label and the option list from the intent to a fragment. The submit button reads
 * the checkboxes the fragment laid out.
 */
package ru.lorvimex.tds.sdk.ui.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.challenge.ChallengeNativeActivity;
import ru.lorvimex.tds.sdk.message.ResendChallengeOption;
import ru.lorvimex.tds.sdk.ui.ChallengeMultiSelectFragment;
import ru.lorvimex.tds.sdk.util.SdkUtils;

public class MultiSelectChallengeActivity extends ChallengeNativeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        CharSequence infoLabel = intent.getStringExtra("challengeInfoLabel");
        // Without a customization, the plain label string from the intent is passed on unstyled.
        if (uiCustomization != null) {
            infoLabel = buildStyledTitle(
                    intent.getStringExtra("challengeInfoLabel"),
                    uiCustomization.getLabelCustomization(),
                    Typeface.NORMAL
            );
        }

        Fragment fragment = new ChallengeMultiSelectFragment();

        Bundle args = new Bundle();
        args.putCharSequence("challengeInfoLabel", infoLabel);
        args.putParcelableArrayList("challengeSelectInfo", intent.getParcelableArrayListExtra("challengeSelectInfo"));
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.challengeFragmentContainer, fragment)
                .commit();

        submitButton.setOnClickListener(view -> {
            // The group is looked up at click time because it lives in the fragment's layout; when
            // it is absent the challenge is cancelled instead of sent.
            LinearLayout infoGroup = findViewById(R.id.challengeSelectInfoGroup);
            if (infoGroup != null) {
                ArrayList<String> checkedItems = new ArrayList<>();
                for (int i = 0; i < infoGroup.getChildCount(); i++) {
                    // Every child must be a CheckBox whose tag holds the option name as a String.
                    CheckBox checkBox = (CheckBox) infoGroup.getChildAt(i);
                    if (checkBox.isChecked()) {
                        checkedItems.add((String) checkBox.getTag());
                    }
                }
                showProgressView();
                // The names are joined by SdkUtils.joinList in checkbox order; with nothing
                // ticked, the list passed in is empty.
                String data = SdkUtils.joinList(checkedItems);
                challengeCallback.sendChallengeRequest(this, data, ResendChallengeOption.NO, false);
            } else {
                challengeCallback.cancel();
            }
        });
    }
}
