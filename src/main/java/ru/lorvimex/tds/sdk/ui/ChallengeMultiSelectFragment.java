/*
 * Builds a multi-select challenge screen from the fragment arguments. It inflates the layout, sets
 * the info label from "challengeInfoLabel", and adds one CheckBox per ChallengeSelectOption in
 * "challengeSelectInfo" to a LinearLayout. Each box shows the option's value and carries the
 * option's name as its view tag, so the selected names can be read back from the checked boxes.
 */
package ru.lorvimex.tds.sdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.model.ChallengeSelectOption;

public class ChallengeMultiSelectFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.challenge_multi_select_fragment, container, false);
        Bundle args = getArguments();
        // Without arguments, the inflated layout is returned with no label text and no boxes.
        if (args != null) {
            TextView challengeInfoLabelView = layout.findViewById(R.id.challengeInfoLabel);
            CharSequence challengeInfoLabel = args.getCharSequence("challengeInfoLabel");
            challengeInfoLabelView.setText(challengeInfoLabel);
            List<ChallengeSelectOption> challengeSelectInfo = args.getParcelableArrayList("challengeSelectInfo");
            // A null or empty option list leaves the group empty. Otherwise boxes are added in
            // list order, one per option, with duplicates kept.
            if (challengeSelectInfo != null && !challengeSelectInfo.isEmpty()) {
                LinearLayout group = layout.findViewById(R.id.challengeSelectInfoGroup);
                for (ChallengeSelectOption challengeSelectOption : challengeSelectInfo) {
                    CheckBox checkBox = new CheckBox(layout.getContext());
                    checkBox.setText(challengeSelectOption.value);
                    checkBox.setTag(challengeSelectOption.name);
                    group.addView(checkBox);
                }
            }
        }
        return layout;
    }
}
