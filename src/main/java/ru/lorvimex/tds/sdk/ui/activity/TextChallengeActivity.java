/*
 * Shows a challenge screen where the user types a reply. onCreate passes the challenge label to a
 * ChallengeTextFragment, styled bold when a UI customization is present, and wires the submit
 * button. onStart styles the input field from the text box settings. On submit the progress view
 * is shown and the typed text goes to challengeCallback.sendChallengeRequest; if no field or text
 * is found, handleEmptyInput is called instead.
 */
package ru.lorvimex.tds.sdk.ui.activity;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.challenge.ChallengeNativeActivity;
import ru.lorvimex.tds.sdk.message.ResendChallengeOption;
import ru.lorvimex.tds.sdk.ui.ChallengeTextFragment;
import ru.lorvimex.tds.sdk.ui.customization.SdkTextBoxCustomization;
import ru.lorvimex.tds.sdk.ui.view.SdkEditText;

/**
 * Экран проверки с вводом текста.
 */
public class TextChallengeActivity extends ChallengeNativeActivity {
    /**
     * Создает фрагмент с текстом проверки и назначает обработчик кнопки отправки.
     * @param savedInstanceState сохраненное состояние
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Stays a plain string when there is no customization; otherwise the styled title below
        // replaces it.
        CharSequence label = intent.getStringExtra("challengeInfoLabel");
        if (uiCustomization != null) {
            label = buildStyledTitle(
                    intent.getStringExtra("challengeInfoLabel"),
                    uiCustomization.getLabelCustomization(),
                    Typeface.BOLD
            );
        }
        final ChallengeTextFragment fragment = new ChallengeTextFragment();
        final Bundle bundle = new Bundle();
        bundle.putCharSequence("challengeInfoLabel", label);
        fragment.setArguments(bundle);
        // commit() schedules the swap rather than running it at once; the click listener looks the
        // input field up each time it runs.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.challengeFragmentContainer, fragment)
                .commit();
        submitButton.setOnClickListener(v -> {
            final SdkEditText challengeText = findViewById(R.id.challengeData);
            // Only a missing field or null text counts as empty here; a present but empty text is
            // sent as an empty string.
            if ((challengeText == null) || (challengeText.getText() == null)) {
                challengeCallback.handleEmptyInput();
                return;
            }
            showProgressView();
            final String userInput = challengeText.getText().toString();
            challengeCallback.sendChallengeRequest(
                    this,
                    userInput,
                    ResendChallengeOption.NO,
                    false
            );
        });
    }

    /**
     * Применяет настройки текстового поля при выходе активити на экран.
     */
    @Override
    public void onStart() {
        super.onStart();
        final EditText challengeText = findViewById(R.id.challengeData);
        if ((challengeText == null)
                || (uiCustomization == null)
                || (uiCustomization.getTextBoxCustomization() == null)) {
            return;
        }
        final SdkTextBoxCustomization customization = uiCustomization.getTextBoxCustomization();
        if (customization.getBorderColor() != null) {
            ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor(customization.getBorderColor()));
            challengeText.setBackgroundTintList(colorStateList);
        }
        // Removing the drawable drops the line; a background color set next becomes the field's
        // only background.
        if (customization.getDisableLine()) {
            challengeText.setBackgroundDrawable(null);
        }
        if (customization.getBackgroundColor() != null)
            challengeText.setBackgroundColor(Color.parseColor(customization.getBackgroundColor()));
        if (customization.getHeight() != 0) {
            final float scale = getResources().getDisplayMetrics().density;
            // Converts dp to pixels, rounding to nearest: height 48 at density 2.0 gives 96.5,
            // cast to 96; 45 at density 1.5 gives 68.0, so 68.
            challengeText.setHeight((int) (customization.getHeight() * scale + 0.5f));
        }
        // Applied even when never changed, so the default TYPE_CLASS_TEXT from
        // SdkTextBoxCustomization makes the field plain text.
        challengeText.setInputType(customization.getInputType());
        styleText(challengeText, customization);
    }
}
