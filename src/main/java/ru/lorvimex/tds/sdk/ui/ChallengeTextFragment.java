/*
 * Inflates the text challenge layout and sets its info label from the "challengeInfoLabel"
 * argument. When the fragment has no arguments, the label keeps whatever text the layout itself
 * defines and nothing else is filled in.
 */
package ru.lorvimex.tds.sdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.lorvimex.tds.sdk.R;

/**
 * Fragment for text challenge
 */
public class ChallengeTextFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.challenge_text_fragment, container, false);
        Bundle args = getArguments();
        if (args != null) {
            CharSequence challengeInfoLabel = args.getCharSequence("challengeInfoLabel");
            TextView label = layout.findViewById(R.id.challengeInfoLabel);
            label.setText(challengeInfoLabel);
        }
        return layout;
    }
}
