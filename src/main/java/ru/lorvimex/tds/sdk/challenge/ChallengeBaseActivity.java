/*
 * Base Android activity for a challenge screen. onCreate looks up the ChallengeCallback registered
 * under the intent's sdkTransactionId, registers a TransactionClosedReceiver on
 * LocalBroadcastManager for the transaction-closed action, and reads an optional
 * SdkUiCustomization from the intent. Subclasses build their layout after calling onCreate, then
 * call applyToolbarCustomization, styleButton and styleText, which turn the customization's color
 * strings, sizes and font settings into views, spans and drawables. While a request runs,
 * showProgressView locks the orientation and shows a ProgressViewHelper dialog over a blurred
 * capture of the scroll view. The shown flag survives recreation through the saved state, and
 * onResume shows the dialog again. Back, the toolbar cancel item and its button all go through
 * cancelChallenge.
 */
package ru.lorvimex.tds.sdk.challenge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evbeno.sdk.spec.UiCustomization;

import jp.wasabeef.blurry.Blurry;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.challenge2.ChallengeCallback;
import ru.lorvimex.tds.sdk.challenge2.Registry;
import ru.lorvimex.tds.sdk.log.LogLevel;
import ru.lorvimex.tds.sdk.log.Logger;
import ru.lorvimex.tds.sdk.progress.ProgressViewHelper;
import ru.lorvimex.tds.sdk.transaction.ChallengeView;
import ru.lorvimex.tds.sdk.transaction.TransactionClosedReceiver;
import ru.lorvimex.tds.sdk.ui.customization.SdkButtonCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkTextCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkToolbarCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;
import ru.lorvimex.tds.sdk.ui.view.SdkButton;

public abstract class ChallengeBaseActivity extends AppCompatActivity implements ChallengeView {

    /**
     * Looked up from Registry by transaction id in onCreate; cancelChallenge and the resend button
     * in subclasses call it, so it must be set before any user action.
     */
    public ChallengeCallback challengeCallback;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
     * the activity.
     */
    public TransactionClosedReceiver receiver;
    public ProgressViewHelper progressHelper;
    /**
     * True once showProgressView has run; stored under the "showProgressView" key in
     * onSaveInstanceState and read back in onCreate, so a recreated activity shows the dialog
     * again in onResume.
     */
    public boolean progressViewShown;
    /**
     * Taken from the "uiCustomization" intent extra and may be null, which is why every styling
     * path checks it first.
     */
    public SdkUiCustomization uiCustomization;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new helper is made on each creation, so no dialog carries over from a previous
        // instance; only the flag below does.
        progressHelper = new ProgressViewHelper();
        if (savedInstanceState != null) {
            progressViewShown = savedInstanceState.getBoolean("showProgressView", false);
        }

        Intent starterIntent = getIntent();
        String sdkTransactionId = starterIntent.getStringExtra("sdkTransactionId");

        // Blank ids count as missing; trim makes an id of only spaces fail too.
        if (sdkTransactionId == null || sdkTransactionId.trim().isEmpty()) {
            Logger.log(LogLevel.ERROR,
                    "Parameter 'sdkTransactionId' not specified. Finishing activity.");
            finish();
        }

        this.challengeCallback = Registry.get(sdkTransactionId);

        if (this.challengeCallback == null) {
            Logger.log(LogLevel.ERROR, "Cannot find registered challenge data callback "
                            + "for transaction (sdkId:" + sdkTransactionId + "). Finishing activity.");
            finish();
        }

        // The receiver gets the transaction id and this activity as its ChallengeView, whose
        // closeActivity below finishes the screen.
        this.receiver = new TransactionClosedReceiver(sdkTransactionId, this);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver,
                        new IntentFilter("ru.lorvimex.tds.sdk.transaction.TRANSACTION_CLOSED_ACTION"));
        uiCustomization = (SdkUiCustomization) starterIntent.
                getSerializableExtra("uiCustomization");
        // Keeps the soft keyboard hidden when the window first gets focus, even if a text field
        // takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Locks the current orientation and shows the progress view over a blurred screenshot.
     */
    @SuppressLint({"SourceLockedOrientationActivity", "WrongConstant"})
    public void showProgressView() {
        progressViewShown = true;
        // Pins the current orientation family: SENSOR_LANDSCAPE still lets the device flip between
        // the two landscape sides, but the screen cannot turn to portrait while the dialog is up,
        // and the reverse holds for portrait.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        String color = getProgressBarColor();
        // captureBlurredScreen may return null, in which case the dialog shows without a
        // background image.
        progressHelper.showProgressDialog(this, captureBlurredScreen(this), color);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();

        // Restores the dialog after recreation; a fresh blurred capture is taken because the
        // bitmap itself is not saved.
        if (progressViewShown) {
            String color = getProgressBarColor();
            progressHelper.showProgressDialog(this, captureBlurredScreen(this), color);
        }

        // FLAG_SECURE blocks screenshots and screen recording of this window and hides its content
        // from non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the dialog from outliving its activity window, which Android
        // reports as a leaked window.
        Dialog progressDialog = progressHelper.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showProgressView", progressViewShown);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void closeActivity() {
        // ChallengeView callback; it finishes without calling challengeCallback.cancel, unlike
        // cancelChallenge.
        finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.challenge_menu, menu);

        // The cancel item uses an SdkButton action view, so the click listener goes on the button;
        // onOptionsItemSelected also routes the item id to cancelChallenge.
        final MenuItem menuItem = menu.findItem(R.id.cancelTitleButton);
        if (menuItem != null) {
            SdkButton button = (SdkButton) menuItem.getActionView();
            button.setOnClickListener(view -> cancelChallenge());

            // The CANCEL button customization is applied only when a toolbar customization also
            // exists; styleButton and styleText each return without change when it is null or
            // empty.
            if (uiCustomization != null && uiCustomization.getToolbarCustomization() != null) {
                SdkToolbarCustomization toolbarCustomization = uiCustomization.getToolbarCustomization();
                if (toolbarCustomization.getButtonText() != null) {
                    button.setText(toolbarCustomization.getButtonText());
                }
                styleButton(button, uiCustomization.getButtonCustomization(
                        UiCustomization.ButtonType.CANCEL));
                styleText(button, uiCustomization
                        .getButtonCustomization(UiCustomization.ButtonType.CANCEL));
            }
        }
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.cancelTitleButton) {
            cancelChallenge();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Back cancels the whole challenge through the callback rather than only closing the
        // screen.
        cancelChallenge();
    }

    /**
     * Applies header text, background color and title font to the support action bar; it needs
     * setSupportActionBar to have run first, since it does nothing while getSupportActionBar
     * returns null.
     */
    public void applyToolbarCustomization() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && uiCustomization != null &&
                uiCustomization.getToolbarCustomization() != null) {
            SdkToolbarCustomization toolbarCustomization = uiCustomization.getToolbarCustomization();
            if (toolbarCustomization.getHeaderText() != null) {
                actionBar.setTitle(toolbarCustomization.getHeaderText());
            }

            if (toolbarCustomization.getBackgroundColor() != null) {
                // Color.parseColor reads forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException on a string it cannot read.
                int backgroundColor = Color.parseColor(toolbarCustomization.getBackgroundColor());
                actionBar.setBackgroundDrawable(new PaintDrawable(backgroundColor));
            }

            // Styling runs after the header text is set, so the span covers the new title;
            // buildStyledTitle makes it bold unless the customization names another non-normal
            // style.
            if (!toolbarCustomization.isTextCustomizationEmpty()) {
                CharSequence styledTitle = buildStyledTitle(actionBar.getTitle(),
                        toolbarCustomization, Typeface.BOLD);
                actionBar.setTitle(styledTitle);
            }
        }
    }

    public void styleButton(SdkButton button, SdkButtonCustomization customization) {
        if (customization == null || customization.isEmpty()) {
            return;
        }

        // Starts from the theme's colorPrimary, falls back to a fixed gray only if resolving it
        // throws, and lets a customization color override both.
        int backgroundColor;
        try {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getTheme();
            theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
            backgroundColor = typedValue.data;
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING, "Error getting colorPrimary value", e);
            backgroundColor = Color.parseColor("#8F8F8F");
        }

        if (customization.getBackgroundColor() != null) {
            backgroundColor = Color.parseColor(customization.getBackgroundColor());
        }

        // A height of 0 means unset; the value is in dp, e.g. 48 at density 2.0 becomes 96 px,
        // written straight into the button's existing layout params.
        if (customization.getHeight() != 0) {
            ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
            layoutParams.height = button.dpToPx(customization.getHeight());
        }

        // Create normal background
        button.normalBackground = new PaintDrawable(backgroundColor);

        // Create pressed background
        button.pressedBackground = new PaintDrawable(button.adjustChannel(backgroundColor,
                5, 0) |
                button.adjustChannel(backgroundColor, 5, 8) |
                button.adjustChannel(backgroundColor, 5, 16) |
                button.adjustChannel(backgroundColor, 0, 24));

        // Both drawables get the same radius converted from dp, so pressed and normal states keep
        // one shape; the SdkButton holds them in its normalBackground and pressedBackground
        // fields, and the normal one is set as background now.
        if (customization.getCornerRadius() > 0) {
            button.normalBackground.setCornerRadius(button.dpToPx(customization.getCornerRadius()));
            button.pressedBackground.setCornerRadius(button.dpToPx(customization.getCornerRadius()));
        }
        button.setBackground(button.normalBackground);
    }

    @Nullable
    public CharSequence buildStyledTitle(CharSequence title,
                                               SdkTextCustomization textCustomization, int defaultStyle) {
        // Returns null, not the plain title, when there is nothing to style, so callers must
        // handle null.
        if (title == null || textCustomization == null || textCustomization.isTextCustomizationEmpty()) {
            return null;
        }

        String fontName = null;
        // -1 leaves the title's own size when no size is set.
        int fontSize = -1;
        int fontStyle = defaultStyle;
        ColorStateList textColor = null;
        if (textCustomization.getTextColor() != null) {
            textColor = ColorStateList.valueOf(Color.parseColor(textCustomization.getTextColor()));
        }

        if (textCustomization.getTextFontName() != null) {
            fontName = textCustomization.getTextFontName();
        }

        // A NORMAL style keeps defaultStyle, so NORMAL cannot override a bold default.
        if (textCustomization.getTextFontStyle() != Typeface.NORMAL) {
            fontStyle = textCustomization.getTextFontStyle();
        }

        // Sizes of 1 or less are ignored; larger sp values become pixels through scaledDensity,
        // e.g. 18 sp at scaledDensity 2.0 gives 36 px, truncated to int.
        if (textCustomization.getTextFontSize() > 1) {
            fontSize = (int) (textCustomization.getTextFontSize()
                    * getResources().getDisplayMetrics().scaledDensity);
        }
        SpannableString styledTitle = new SpannableString(title);
        // One TextAppearanceSpan covers the whole title; the inclusive flags make it also cover
        // text inserted at either end.
        styledTitle.setSpan(new TextAppearanceSpan(fontName,
                        fontStyle, fontSize, textColor, null), 0,
                title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return styledTitle;
    }

    @SuppressLint("WrongConstant")
    public void styleText(TextView textView, SdkTextCustomization textCustomization) {
        if (textView != null && textCustomization != null &&
                !textCustomization.isTextCustomizationEmpty()) {
            if (textCustomization.getTextColor() != null) {
                int textColor = Color.parseColor(textCustomization.getTextColor());
                textView.setTextColor(textColor);
            }

            // Unlike buildStyledTitle, any positive size applies here, and it is given in sp so
            // the TextView does the scaling itself.
            if (textCustomization.getTextFontSize() > 0) {
                float sizeInSp = textCustomization.getTextFontSize();
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeInSp);
            }

            // The font style is used only together with a font name; without a name the view's
            // typeface and style stay as they are.
            if (textCustomization.getTextFontName() != null) {
                textView.setTypeface(Typeface.create(textCustomization.getTextFontName(),
                        textCustomization.getTextFontStyle()));
            }
        }
    }

    /**
     * Truncates toward zero, e.g. 120 dp at density 2.625 gives 315 px and 10 dp at 1.5 gives 15
     * px.
     */
    public int dpToPx(float dp) {
        float value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
        return (int) value;
    }

    @Nullable
    public final String getProgressBarColor() {
        // This returns null when there is no customization, no progress bar customization or its
        // color is empty.
        if (uiCustomization != null && uiCustomization.getProgressBarCustomization() != null &&
                !TextUtils.isEmpty(uiCustomization.getProgressBarCustomization().getColor())) {
            return uiCustomization.getProgressBarCustomization().getColor();
        } else {
            return null;
        }
    }

    @Nullable
    public final Bitmap captureBlurredScreen(Activity activity) {
        try {
            // Captures the view with id scrollView, shrunk by a sampling factor of 2 and blurred
            // with radius 20; any exception is logged and yields null.
            View rootView = findViewById(R.id.scrollView);
            return Blurry.with(activity)
                    .radius(20)
                    .sampling(2)
                    .capture(rootView)
                    .get();
        } catch (Exception e) {
            Logger.log(LogLevel.WARNING, "Unable to take screenshot of activity.");
            return null;
        }
    }

    public final void cancelChallenge() {
        // Cancels through the callback before finishing, so the transaction learns of the cancel;
        // back, the cancel menu item and its button all use this.
        challengeCallback.cancel();
        finish();
    }
}
