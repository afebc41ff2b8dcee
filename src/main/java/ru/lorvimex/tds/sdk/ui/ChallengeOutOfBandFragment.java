/*
 * Shows an out-of-band challenge whose info text lives in the hosting activity's view, while the
 * label lives in this fragment's layout. A refreshUi flag is set on every pause and kept across
 * state saving. On the next resume it makes the fragment swap the activity's info text for the
 * "challengeAddInfo" text and hide the activity's indicator image. The initial text therefore
 * stays until the fragment has been paused once.
 */
package ru.lorvimex.tds.sdk.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.lorvimex.tds.sdk.R;

public class ChallengeOutOfBandFragment extends Fragment {
    public TextView infoText;
    public CharSequence additionalInfo;
    /**
     * False on a new instance; onCreateView restores it from saved state and onSaveInstanceState
     * writes it back.
     */
    public boolean refreshUi = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.challenge_out_of_band_fragment, container, false);
        if (savedInstanceState != null) {
            refreshUi = savedInstanceState.getBoolean("refreshUi");
        }
        // The view is looked up in the activity, not in the inflated layout, so the activity must
        // already contain it when this fragment's view is created.
        infoText = getActivity().findViewById(R.id.challengeInfoText);
        Bundle args = getArguments();
        if (args != null) {
            CharSequence challengeInfoText = args.getCharSequence("challengeInfoText");
            CharSequence challengeInfoLabel = args.getCharSequence("challengeInfoLabel");
            additionalInfo = args.getCharSequence("challengeAddInfo");
            infoText.setText(challengeInfoText);
            TextView challengeInfoLabelView = layout.findViewById(R.id.challengeInfoLabel);
            challengeInfoLabelView.setText(challengeInfoLabel);
        }
        return layout;
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("refreshUi", refreshUi);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If no additional text was supplied, nothing changes, even after a pause.
        if (refreshUi && additionalInfo != null) {
            infoText.setText(additionalInfo);
            if (getActivity() != null) {
                ImageView indicatorImage = getActivity().findViewById(R.id.challengeInfoTextIndicator);
                indicatorImage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshUi = true;
    }
}
