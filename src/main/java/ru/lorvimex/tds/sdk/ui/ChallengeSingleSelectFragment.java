/*
 * Builds a single-select challenge screen from the fragment arguments. The label comes from
 * "challengeInfoLabel", and each ChallengeSelectOption in "challengeSelectInfo" becomes a
 * RadioButton in the layout's RadioGroup, which lets at most one be checked. Each button shows the
 * option's value and carries the option's name as its tag, so the chosen name can be read back
 * from the checked button.
 */
package ru.lorvimex.tds.sdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.model.ChallengeSelectOption;

/**
 * Fragment for single-select challenge
 */
public class ChallengeSingleSelectFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.challenge_single_select_fragment, container, false);
        Bundle args = getArguments();
        // With no arguments, the layout is returned without label text or buttons.
        if (args != null) {
            TextView challengeInfoLabelView = layout.findViewById(R.id.challengeInfoLabel);
            CharSequence challengeInfoLabel = args.getCharSequence("challengeInfoLabel");
            challengeInfoLabelView.setText(challengeInfoLabel);
            List<ChallengeSelectOption> challengeSelectInfo = args.getParcelableArrayList("challengeSelectInfo");
            // A null or empty list adds no buttons; otherwise the buttons follow list order.
            if (challengeSelectInfo != null && !challengeSelectInfo.isEmpty()) {
                RadioGroup radioGroup = layout.findViewById(R.id.challengeSelectInfoRadioGroup);
                for (ChallengeSelectOption challengeSelectOption : challengeSelectInfo) {
                    RadioButton radioButton = new RadioButton(layout.getContext());
                    radioButton.setText(challengeSelectOption.value);
                    radioButton.setTag(challengeSelectOption.name);
                    radioGroup.addView(radioButton);
                }
            }
        }
        return layout;
    }
}
