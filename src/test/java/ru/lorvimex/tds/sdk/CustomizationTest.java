/*
 * Tests the UI customization layer and the configuration parameters under Robolectric. The plain
 * tests build ConfigParameters and SdkUiCustomization objects and read back what a set followed by
 * a get keeps. Values set on a part are merged over that part's defaults, and empty fields leave
 * earlier values in place. The screen test hands a full customization to a ChallengeFlow and runs
 * the text challenge. It then inspects the spans, drawables and views that TextChallengeActivity
 * built from the customization, and presses submit to bring up the progress overlay.
 */
package ru.lorvimex.tds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evbeno.sdk.spec.InvalidInputException;
import com.evbeno.sdk.spec.UiCustomization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.lorvimex.tds.sdk.service.ConfigParameters;
import ru.lorvimex.tds.sdk.ui.activity.TextChallengeActivity;
import ru.lorvimex.tds.sdk.ui.customization.SdkButtonCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkLabelCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkProgressBarCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkTextBoxCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkToolbarCustomization;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;
import ru.lorvimex.tds.sdk.ui.view.ExpandableSection;

@RunWith(RobolectricTestRunner.class)
public class CustomizationTest {

    /**
     * The size that the span leaves on text of the given size.
     */
    static float styledSize(TextAppearanceSpan span, float size) {
        // Applies the span's measure state to a fresh paint set to the given size. A span that
        // carries no font size returns the size unchanged, and one that does returns its own.
        // Callers pass 40 so that a kept size is easy to tell apart.
        TextPaint paint = new TextPaint();
        paint.setTextSize(size);
        span.updateMeasureState(paint);
        return paint.getTextSize();
    }

    @Test
    public void configParametersKeepGroupsOnlyWhileTheyHoldValues() {
        ConfigParameters config = new ConfigParameters();
        config.addParam("common", "sdkAppId", "app-1");
        assertEquals("app-1", config.getParamValue("common", "sdkAppId"));
        // A group that was never added gives null rather than throwing.
        assertNull(config.getParamValue("other", "sdkAppId"));
        // A null value and a null group name are both refused with InvalidInputException.
        assertThrows(InvalidInputException.class, () -> config.addParam("common", "x", null));
        assertThrows(InvalidInputException.class, () -> config.getParamValue(null, "x"));

        // removeParam returns the removed value. The entry was the only one in common, so the
        // group itself is dropped and groups ends up empty.
        assertEquals("app-1", config.removeParam("common", "sdkAppId"));
        assertTrue(config.groups.isEmpty());
    }

    @Test
    public void mergesKeepDefaultsForEmptyFields() {
        SdkUiCustomization ui = new SdkUiCustomization();
        // A fresh SdkUiCustomization already reports a default SUBMIT background before anything
        // is set.
        assertEquals("#EF8200", ui.getButtonCustomization(UiCustomization.ButtonType.SUBMIT).getBackgroundColor());

        SdkButtonCustomization submit = new SdkButtonCustomization();
        submit.setCornerRadius(20);
        submit.setTextFontStyle(Typeface.BOLD);
        // Only the corner radius and font style are set, so the merged result keeps the default
        // background and text colour, as the next four checks show.
        ui.setButtonCustomization(submit, UiCustomization.ButtonType.SUBMIT);
        SdkButtonCustomization merged = ui.getButtonCustomization(UiCustomization.ButtonType.SUBMIT);
        assertEquals(20, merged.getCornerRadius());
        assertEquals("#EF8200", merged.getBackgroundColor());
        assertEquals(Typeface.BOLD, merged.getTextFontStyle());
        assertEquals("#FFFFFF", merged.getTextColor());

        // A button type given by a name that has no defaults gets only what was set, so its
        // background comes back empty instead of the SUBMIT default.
        ui.setButtonCustomization(submit, "PAY");
        assertEquals("", ui.getButtonCustomization("PAY").getBackgroundColor());

        SdkLabelCustomization label = new SdkLabelCustomization();
        label.setHeadingTextFontSize(30);
        // Only the heading size is set here, so the default heading colour survives the merge.
        ui.setLabelCustomization(label);
        assertEquals(30, ui.getLabelCustomization().getHeadingTextFontSize());
        assertEquals("#000000", ui.getLabelCustomization().getHeadingTextColor());

        SdkToolbarCustomization toolbar = new SdkToolbarCustomization();
        toolbar.setHeaderText("Pay");
        ui.setToolbarCustomization(toolbar);
        // The same object is set twice. The second time the header is empty and only the button
        // text is filled, so the merge keeps "Pay" from the first call and adds "Close".
        toolbar.setHeaderText("");
        toolbar.setButtonText("Close");
        ui.setToolbarCustomization(toolbar);
        assertEquals("Pay", ui.getToolbarCustomization().getHeaderText());
        assertEquals("Close", ui.getToolbarCustomization().getButtonText());

        SdkTextBoxCustomization textBox = new SdkTextBoxCustomization();
        textBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The input type is taken while the default border colour stays.
        ui.setTextBoxCustomization(textBox);
        assertEquals(InputType.TYPE_CLASS_NUMBER, ui.getTextBoxCustomization().getInputType());
        assertEquals("#565A76", ui.getTextBoxCustomization().getBorderColor());
    }

    @Test
    public void aColourThatDoesNotParseIsRejectedAndTheOldOneStays() {
        SdkLabelCustomization label = new SdkLabelCustomization();
        label.setTextColor("#123456");
        // An unparsable colour name and a hex code that is too short both throw. The last check
        // shows that the failed call leaves the earlier colour in place.
        assertThrows(InvalidInputException.class, () -> label.setTextColor("blue-ish"));
        assertThrows(InvalidInputException.class, () -> new SdkButtonCustomization().setBackgroundColor("#12"));
        assertEquals("#123456", label.getTextColor());
    }

    @Test
    public void theScreenShowsTheCustomizationTheLogosAndTheProgressOverlay() throws Exception {
        SdkUiCustomization ui = new SdkUiCustomization();
        SdkToolbarCustomization toolbar = new SdkToolbarCustomization();
        toolbar.setHeaderText("Payment");
        toolbar.setBackgroundColor("#336699");
        toolbar.setTextColor("#FFFFFF");
        ui.setToolbarCustomization(toolbar);
        SdkLabelCustomization label = new SdkLabelCustomization();
        label.setHeadingTextColor("#AA0000");
        ui.setLabelCustomization(label);
        // This size is set through the getter after the label was merged. The header check below
        // expects the heading text to keep its own size afterwards.
        ui.getLabelCustomization().setHeadingTextFontSize(0);
        SdkTextBoxCustomization textBox = new SdkTextBoxCustomization();
        textBox.setInputType(InputType.TYPE_CLASS_NUMBER);
        ui.setTextBoxCustomization(textBox);
        SdkButtonCustomization submit = new SdkButtonCustomization();
        submit.setBackgroundColor("#00AA00");
        submit.setCornerRadius(12);
        ui.setButtonCustomization(submit, UiCustomization.ButtonType.SUBMIT);
        SdkProgressBarCustomization progress = new SdkProgressBarCustomization();
        progress.setColor("#0000AA");
        ui.setProgressBarCustomization(progress);

        try (ChallengeFlow flow = new ChallengeFlow(ui)) {
            // The script option picks the text challenge. start() then runs it, and screen() gives
            // back the open TextChallengeActivity.
            flow.request.put("script", "text");
            TextChallengeActivity screen = flow.start().screen(TextChallengeActivity.class);

            Toolbar bar = screen.findViewById(R.id.toolbar);
            assertEquals("Payment", bar.getTitle().toString());
            // The toolbar background is a PaintDrawable whose paint carries the configured colour.
            assertEquals(Color.parseColor("#336699"), ((PaintDrawable) bar.getBackground()).getPaint().getColor());
            // The title colour is carried by a TextAppearanceSpan over the title text, and the
            // first such span is the one checked.
            Spanned title = (Spanned) bar.getTitle();
            TextAppearanceSpan titleStyle = title.getSpans(0, title.length(), TextAppearanceSpan.class)[0];
            assertEquals(Color.WHITE, titleStyle.getTextColor().getDefaultColor());
            // no font size is set for either, so both keep the size the text has
            assertEquals(40f, styledSize(titleStyle, 40f), 0f);
            Spanned header = (Spanned) ((TextView) screen.findViewById(R.id.challengeInfoHeader)).getText();
            TextAppearanceSpan headerStyle = header.getSpans(0, header.length(), TextAppearanceSpan.class)[0];
            assertEquals(Color.parseColor("#AA0000"), headerStyle.getTextColor().getDefaultColor());
            assertEquals(40f, styledSize(headerStyle, 40f), 0f);
            // The submit button keeps its normal background as a paint drawable. Setting a corner
            // radius of 12 shows up as a RoundRectShape.
            assertEquals(Color.parseColor("#00AA00"), screen.submitButton.normalBackground.getPaint().getColor());
            assertTrue(screen.submitButton.normalBackground.getShape() instanceof RoundRectShape);
            EditText code = screen.findViewById(R.id.challengeData);
            assertEquals(InputType.TYPE_CLASS_NUMBER, code.getInputType());

            // Both logos are expected to be visible and to hold a decoded bitmap, not to be left
            // empty.
            for (ImageView logo : new ImageView[]{screen.bankLogoView, screen.paymentSystemLogoView}) {
                assertEquals(View.VISIBLE, logo.getVisibility());
                assertNotNull(((BitmapDrawable) logo.getDrawable()).getBitmap());
            }

            // The why section starts collapsed, and each click toggles its text between GONE and
            // VISIBLE.
            ExpandableSection why = screen.whyInfoSection;
            assertEquals("Why this step?", why.buttonText.getText().toString());
            assertEquals(View.GONE, why.sectionText.getVisibility());
            why.performClick();
            assertEquals(View.VISIBLE, why.sectionText.getVisibility());
            why.performClick();
            assertEquals(View.GONE, why.sectionText.getVisibility());

            // A code is typed first, so the submit press goes ahead and opens the progress dialog
            // held by progressHelper.
            code.setText("1234");
            screen.submitButton.performClick();
            Dialog overlay = screen.progressHelper.progressDialog;
            assertTrue(overlay.isShowing());
            ProgressBar spinner = overlay.findViewById(R.id.sdk_progress_bar);
            // The spinner is tinted with the progress colour by a MULTIPLY colour filter on the
            // current frame of its indeterminate drawable.
            assertEquals(new PorterDuffColorFilter(Color.parseColor("#0000AA"), PorterDuff.Mode.MULTIPLY),
                    spinner.getIndeterminateDrawable().getCurrent().getColorFilter());
            // Waits for the outcome, so that the challenge has ended before try-with-resources
            // closes the flow.
            flow.receiver.await();
        }
    }
}
