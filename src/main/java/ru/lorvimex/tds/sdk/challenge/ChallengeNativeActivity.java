/*
 * Native challenge screen built on ChallengeBaseActivity: onCreate inflates its layout, applies
 * the optional UI customization, and fills the header, info text, indicator icon, submit and
 * resend buttons, two expandable info sections and two logos from intent extras. Views whose
 * extras are missing or empty are hidden. The resend button sends a new challenge request through
 * the base class's challengeCallback, and onDestroy recycles the logo bitmaps after the base
 * cleanup.
 */
package ru.lorvimex.tds.sdk.challenge;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evbeno.sdk.spec.UiCustomization;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.log.LogLevel;
import ru.lorvimex.tds.sdk.log.Logger;
import ru.lorvimex.tds.sdk.message.ResendChallengeOption;
import ru.lorvimex.tds.sdk.ui.customization.SdkButtonCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkLabelCustomization;
import ru.lorvimex.tds.sdk.ui.view.ExpandableSection;
import ru.lorvimex.tds.sdk.ui.view.SdkButton;
import ru.lorvimex.tds.sdk.util.SdkUtils;

public abstract class ChallengeNativeActivity extends ChallengeBaseActivity {

    /**
     * Kept as a field so subclasses can reach it; only its label and styling are set here, with no
     * click listener.
     */
    public SdkButton submitButton;
    public ExpandableSection whyInfoSection;
    public ExpandableSection expandInfoSection;
    /**
     * Held so onDestroy can recycle the bitmaps decoded into the logo views.
     */
    public ImageView bankLogoView;
    public ImageView paymentSystemLogoView;

    /**
     * Called when the activity is starting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must come first: it sets uiCustomization and challengeCallback, which
        // every step below reads.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.challenge_native_activity);

        if (uiCustomization != null && uiCustomization.getBackgroundColor() != null) {
            // The background color goes on the scrollView root, the same view the base class blurs
            // for the progress dialog.
            View rootView = findViewById(R.id.scrollView);
            int backgroundColor = Color.parseColor(uiCustomization.getBackgroundColor());
            rootView.setBackgroundColor(backgroundColor);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        // setSupportActionBar must come before applyToolbarCustomization, which does nothing
        // without a support action bar.
        setSupportActionBar(toolbar);
        applyToolbarCustomization();

        Intent intent = getIntent();

        String infoHeader = intent.getStringExtra("challengeInfoHeader");
        TextView infoHeaderView = findViewById(R.id.challengeInfoHeader);
        infoHeaderView.setText(infoHeader);

        String infoText = intent.getStringExtra("challengeInfoText");
        TextView infoTextView = findViewById(R.id.challengeInfoText);
        infoTextView.setText(infoText);

        // Only "Y", in any case, shows the indicator; null or any other value hides it.
        boolean textIndicator = "Y".equalsIgnoreCase(
                intent.getStringExtra("challengeInfoTextIndicator"));
        ImageView imageView = findViewById(R.id.challengeInfoTextIndicator);
        imageView.setVisibility(textIndicator ? View.VISIBLE : View.GONE);

        if (uiCustomization != null) {
            SdkLabelCustomization labelCustomization = uiCustomization.getLabelCustomization();
            // Styles the header like buildStyledTitle but with the label's heading fields and bold
            // fixed, so no heading font style can change it.
            if (infoHeaderView.getText() != null && labelCustomization != null
                    && !labelCustomization.isHeadingTextCustomizationEmpty()) {
                ColorStateList textColor = null;
                if (labelCustomization.getHeadingTextColor() != null) {
                    int color = Color.parseColor(labelCustomization.getHeadingTextColor());
                    textColor = ColorStateList.valueOf(color);
                }

                String fontName = null;
                if (labelCustomization.getHeadingTextFontName() != null) {
                    fontName = labelCustomization.getHeadingTextFontName();
                }

                // -1 leaves the text's own size when no heading size is set.
                int fontSize = -1;
                // Same rule as for the title: sizes above 1 sp are scaled to pixels, e.g. 20 sp at
                // scaledDensity 3.0 gives 60 px.
                if (labelCustomization.getHeadingTextFontSize() > 1) {
                    fontSize = (int) (labelCustomization.getHeadingTextFontSize()
                            * getResources().getDisplayMetrics().scaledDensity);
                }
                CharSequence headerText = infoHeaderView.getText();
                SpannableString styledTitle = new SpannableString(headerText);
                styledTitle.setSpan(new TextAppearanceSpan(fontName,
                                Typeface.BOLD, fontSize, textColor, null), 0,
                        headerText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                infoHeaderView.setText(styledTitle);
            }
            // The body text gets the label customization through styleText, which skips a null or
            // empty one.
            styleText(infoTextView, uiCustomization.getLabelCustomization());
        }

        submitButton = findViewById(R.id.submitAuthenticationButton);
        String buttonLabel = intent.getStringExtra("submitAuthenticationLabel");
        if (uiCustomization != null) {
            SdkButtonCustomization buttonCustomization = uiCustomization
                    .getButtonCustomization(UiCustomization.ButtonType.SUBMIT);
            // Text style first, then background; with no SUBMIT customization both calls leave the
            // button as laid out.
            styleText(submitButton, buttonCustomization);
            styleButton(submitButton, buttonCustomization);
        }

        // setAllCaps(false) keeps the label's own case instead of the button's default caps.
        submitButton.setAllCaps(false);
        submitButton.setText(buttonLabel);

        final SdkButton button = findViewById(R.id.resendInformationButton);
        String resendLabel = intent.getStringExtra("resendInformationLabel");
        // The resend button is shown only for a non-blank label; otherwise it is removed from the
        // layout.
        if (resendLabel != null && !resendLabel.trim().isEmpty()) {
            if (uiCustomization != null) {
                SdkButtonCustomization buttonCustomization = uiCustomization
                        .getButtonCustomization(UiCustomization.ButtonType.RESEND);
                styleText(button, buttonCustomization);
                styleButton(button, buttonCustomization);
            }
            button.setAllCaps(false);
            button.setText(resendLabel);
            // Each tap asks the callback for a new challenge request with
            // ResendChallengeOption.YES, passing this activity, null and false as the other
            // arguments.
            button.setOnClickListener(view -> challengeCallback.sendChallengeRequest(
                    ChallengeNativeActivity.this, null, ResendChallengeOption.YES, false));
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }

        whyInfoSection = findViewById(R.id.whyInformationSection);
        String whyInfoLabel = intent.getStringExtra("whyInfoLabel");
        String whyInfoText = intent.getStringExtra("whyInfoText");

        // A section needs both its label and its text; either one null or empty hides it.
        if (whyInfoLabel == null || whyInfoLabel.isEmpty() ||
                whyInfoText == null || whyInfoText.isEmpty()) {
            whyInfoSection.setVisibility(View.GONE);
        } else {
            whyInfoSection.setButtonText(whyInfoLabel);
            whyInfoSection.setExpandableText(whyInfoText);
            whyInfoSection.setVisibility(View.VISIBLE);
        }

        expandInfoSection = findViewById(R.id.expandInformationSection);
        String expandInfoLabel = intent.getStringExtra("expandInfoLabel");
        String expandInfoText = intent.getStringExtra("expandInfoText");

        if (expandInfoLabel == null || expandInfoLabel.isEmpty() ||
                expandInfoText == null || expandInfoText.isEmpty()) {
            expandInfoSection.setVisibility(View.GONE);
        } else {
            expandInfoSection.setButtonText(expandInfoLabel);
            expandInfoSection.setExpandableText(expandInfoText);
            expandInfoSection.setVisibility(View.VISIBLE);
        }

        if (uiCustomization != null) {
            // Customization is applied to both sections regardless of their visibility.
            whyInfoSection.applyCustomization(uiCustomization.getLabelCustomization());
            expandInfoSection.applyCustomization(uiCustomization.getLabelCustomization());
        }

        bankLogoView = findViewById(R.id.bankLogo);
        paymentSystemLogoView = findViewById(R.id.paymentSystemLogo);

        String logoPath = intent.getStringExtra("issuerLogoPath");
        if (logoPath != null) {
            // Both logos are decoded to fit a 120 dp square, e.g. 360 px at density 3.0; only a
            // null path hides the view, so an empty path is still passed to
            // SdkUtils.decodeScaledBitmap.
            int sizeInDp = 120;
            @SuppressLint("WrongConstant") Bitmap bitmap =
                    SdkUtils.decodeScaledBitmap(logoPath, dpToPx(sizeInDp), dpToPx(sizeInDp));
            bankLogoView.setImageBitmap(bitmap);
            bankLogoView.setVisibility(View.VISIBLE);
        } else {
            bankLogoView.setVisibility(View.GONE);
        }

        logoPath = intent.getStringExtra("psLogoPath");
        if (logoPath != null) {
            int sizeInDp = 120;
            @SuppressLint("WrongConstant") final Bitmap bitmap =
                    SdkUtils.decodeScaledBitmap(logoPath, dpToPx(sizeInDp), dpToPx(sizeInDp));
            paymentSystemLogoView.setImageBitmap(bitmap);
            paymentSystemLogoView.setVisibility(View.VISIBLE);
        } else {
            paymentSystemLogoView.setVisibility(View.GONE);
        }

        // Rebuilds the options menu, so the base onCreateOptionsMenu puts the cancel button into
        // the toolbar just set as the action bar.
        invalidateOptionsMenu();
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // The base cleanup runs first, dismissing the progress dialog and unregistering the
        // receiver, before the logos are recycled.
        super.onDestroy();
        recycleBitmap(bankLogoView);
        recycleBitmap(paymentSystemLogoView);
    }

    /**
     * Recycles bitmap in view widget.
     */
    public final void recycleBitmap(ImageView imageView) {
        // A drawable that is not a BitmapDrawable throws ClassCastException, which is caught and
        // logged like any other failure; recycling frees the bitmap's pixels, after which it
        // cannot be drawn.
        if (imageView != null) {
            try {
                BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
                if (drawable != null) {
                    drawable.getBitmap().recycle();
                }
            } catch (Exception e) {
                Logger.log(LogLevel.ERROR, "Error recycling bitmap", e);
            }
        }
    }
}
