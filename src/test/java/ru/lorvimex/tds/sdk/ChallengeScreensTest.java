/*
 * Tests each challenge screen through ChallengeFlow: it checks what the screen shows from the
 * CRes, acts as the user, and then checks both the completion status the receiver gets and the
 * second CReq the servers recorded. The scripts single, multi, oob, html and text each lead to the
 * screen under test; the last two tests cover a two-step text challenge and cancelling.
 */
package ru.lorvimex.tds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evbeno.sdk.spec.CompletionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.Map;

import ru.lorvimex.tds.sdk.ui.activity.HtmlChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.MultiSelectChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.OutOfBandChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.SingleSelectChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.TextChallengeActivity;
import ru.lorvimex.tds.sdk.ui.view.SdkButton;

@RunWith(RobolectricTestRunner.class)
public class ChallengeScreensTest {

    /**
     * Finds a view by id under the given root and reads its text; it throws if the view is missing
     * or is not a TextView.
     */
    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the receiver's outcome and fails with ClassCastException if it is not a
     * CompletionEvent.
     */
    static String status(ChallengeFlow flow) throws InterruptedException {
        return ((CompletionEvent) flow.receiver.await()).getTransactionStatus();
    }

    @Test
    public void singleSelectSendsTheChosenOptionsName() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("single").start()) {
            SingleSelectChallengeActivity screen = flow.screen(SingleSelectChallengeActivity.class);
            RadioGroup options = screen.findViewById(R.id.challengeSelectInfoRadioGroup);
            // The single script offers three options; only the first and last labels are checked.
            assertEquals(3, options.getChildCount());
            assertEquals("SMS to **** 1234", ((RadioButton) options.getChildAt(0)).getText().toString());
            assertEquals("Push to the bank app", ((RadioButton) options.getChildAt(2)).getText().toString());

            ((RadioButton) options.getChildAt(0)).setChecked(true);
            // With the first option checked, the CReq carries its name, mobile, not its label
            // text.
            screen.submitButton.performClick();
            assertEquals("Y", status(flow));
            assertEquals("mobile", flow.acs().creqs.get(1).path("challengeDataEntry").asText());
        }
    }

    @Test
    public void multiSelectSendsTheCheckedNamesJoined() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("multi").start()) {
            MultiSelectChallengeActivity screen = flow.screen(MultiSelectChallengeActivity.class);
            LinearLayout options = screen.findViewById(R.id.challengeSelectInfoGroup);
            ((CheckBox) options.getChildAt(0)).setChecked(true);
            ((CheckBox) options.getChildAt(1)).setChecked(true);
            // With the first two options checked, the CReq joins their names in order with a comma
            // and no space: mobile,email.
            screen.submitButton.performClick();

            assertEquals("Y", status(flow));
            assertEquals("mobile,email", flow.acs().creqs.get(1).path("challengeDataEntry").asText());
        }
    }

    @Test
    public void outOfBandContinuesAndShowsTheAdditionalInfoAfterResume() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("oob").start()) {
            ActivityController<OutOfBandChallengeActivity> controller = flow.controller(OutOfBandChallengeActivity.class);
            OutOfBandChallengeActivity screen = controller.get();
            assertEquals("Step 1 for the purchase of 100.00 RUB", text(screen.getWindow().getDecorView(), R.id.challengeInfoText));
            assertEquals("Continue", screen.submitButton.getText().toString());

            // Taking the activity through pause, stop, restart and resume, as when the user leaves
            // and comes back, makes the screen show the additional info text and hide the info
            // indicator.
            controller.pause().stop().restart().start().resume();
            assertEquals("Confirmed in the bank app? Press Continue.", text(screen.getWindow().getDecorView(), R.id.challengeInfoText));
            assertEquals(View.GONE, screen.findViewById(R.id.challengeInfoTextIndicator).getVisibility());

            screen.submitButton.performClick();
            assertEquals("Y", status(flow));
            // The Continue press is sent as oobContinue true.
            assertTrue(flow.acs().creqs.get(1).path("oobContinue").asBoolean());
        }
    }

    @Test
    public void htmlShowsTheAcsPageAndSendsItsFormOnce() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("html").start()) {
            ActivityController<HtmlChallengeActivity> controller = flow.controller(HtmlChallengeActivity.class);
            HtmlChallengeActivity screen = controller.get();
            assertTrue(shadowOf(screen.webView).getLastLoadDataWithBaseURL().data.contains("HTTPS://EMV3DS/challenge"));

            // A pause and resume without stop is enough to load the page that contains Still
            // waiting.
            controller.pause().resume();
            assertTrue(shadowOf(screen.webView).getLastLoadDataWithBaseURL().data.contains("Still waiting"));

            // The form arrives as a GET with its data in the query string; the query, otp=1234, is
            // sent as challengeHTMLDataEntry.
            WebResourceRequest form = request("HTTPS://EMV3DS/challenge?otp=1234");
            shadowOf(screen.webView).getWebViewClient().shouldInterceptRequest(screen.webView, form);
            // The same request is intercepted twice but must produce only one CReq and one
            // outcome.
            shadowOf(screen.webView).getWebViewClient().shouldInterceptRequest(screen.webView, form);
            assertEquals("Y", status(flow));
            // The 300 ms pause gives any duplicate send time to appear before the outcomes and the
            // CReq count are checked.
            Thread.sleep(300);
            assertTrue(flow.receiver.outcomes.isEmpty());
            assertEquals(2, flow.acs().creqs.size());
            assertEquals("otp=1234", flow.acs().creqs.get(1).path("challengeHTMLDataEntry").asText());
        }
    }

    /**
     * A minimal WebResourceRequest for a main-frame GET with a user gesture and no headers,
     * standing for the page's form submission.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void aCresWithCompletionIndNOpensTheNextScreen() throws Exception {
        try (ChallengeFlow flow = new ChallengeFlow("text")) {
            // With steps 2 the first answer, 0000, leads to a second text screen instead of an
            // outcome.
            flow.request.put("steps", 2);
            flow.start();
            TextChallengeTest.answer(flow.screen(TextChallengeActivity.class), "0000");
            TextChallengeActivity second = flow.screen(TextChallengeActivity.class);
            // The Step 2 text tells the second CRes's screen apart from the first.
            assertEquals("Step 2 for the purchase of 100.00 RUB", text(second.getWindow().getDecorView(), R.id.challengeInfoText));

            TextChallengeTest.answer(second, "1234");
            assertEquals("Y", status(flow));
        }
    }

    @Test
    public void cancelFromTheToolbarOrBackSendsTheCancelCreq() throws Exception {
        // Runs the same checks once with the toolbar cancel button and once with the back key,
        // each in its own flow.
        for (boolean back : new boolean[]{false, true}) {
            try (ChallengeFlow flow = new ChallengeFlow("text").start()) {
                TextChallengeActivity screen = flow.screen(TextChallengeActivity.class);
                if (back) {
                    screen.onBackPressed();
                } else {
                    Toolbar toolbar = screen.findViewById(R.id.toolbar);
                    SdkButton cancel = (SdkButton) toolbar.getMenu().findItem(R.id.cancelTitleButton).getActionView();
                    // The cancel button's text colour must differ from its background colour, so
                    // that the label can be seen.
                    assertNotEquals(cancel.normalBackground.getPaint().getColor(), cancel.getCurrentTextColor());
                    cancel.performClick();
                }

                // The receiver's outcome is cancelled, and the screen is finishing.
                assertEquals("cancelled", flow.receiver.await());
                assertTrue(screen.isFinishing());
                // The cancel CReq can be recorded after the receiver is called, so the test waits
                // for the second CReq.
                assertTrue(flow.until(() -> flow.acs().creqs.size() == 2));
                // Toolbar cancel and back both send challengeCancel 01.
                assertEquals("01", flow.acs().creqs.get(1).path("challengeCancel").asText());
                Thread.sleep(300);
                // No further outcome may arrive within 300 ms of the cancel.
                assertTrue(flow.receiver.outcomes.isEmpty());
            }
        }
    }
}
