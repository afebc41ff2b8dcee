/*
 * Shows an HTML challenge page in a web view and sends the data the page submits as a single
 * challenge request. onCreate decodes the page and an optional refresh page from intent extras and
 * wires the web view client. onResume shows the refresh page after a pause that was not a
 * configuration change, otherwise the initial page. The refreshUi and dataSubmitted flags go into
 * the saved instance state, so a recreated activity keeps both.
 */
package ru.lorvimex.tds.sdk.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.challenge.ChallengeBaseActivity;
import ru.lorvimex.tds.sdk.message.ResendChallengeOption;
import ru.lorvimex.tds.sdk.log.LogLevel;
import ru.lorvimex.tds.sdk.log.Logger;
import ru.lorvimex.tds.sdk.ui.view.SdkWebView;
import ru.lorvimex.tds.sdk.web.ChallengeWebViewClient;

public class HtmlChallengeActivity extends ChallengeBaseActivity {

    public SdkWebView webView;
    public String html;
    public String refreshHtml;
    /**
     * Set in onPause: true only when the pause did not come from a configuration change such as
     * rotation.
     */
    public boolean refreshUi = false;

    /**
     * Only the first submission gets through compareAndSet; any later one is logged and dropped,
     * even after recreation, since the flag is restored.
     */
    public final AtomicBoolean dataSubmitted = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.challenge_html_activity);

        if (savedInstanceState != null) {
            refreshUi = savedInstanceState.getBoolean("refreshUi");
            dataSubmitted.set(savedInstanceState.getBoolean("dataSubmitted"));
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        applyToolbarCustomization();

        webView = findViewById(R.id.webView);
        // The callback posts its work with runOnUiThread, so the flag check, progress view and
        // request all happen on the UI thread.
        ChallengeWebViewClient client = new ChallengeWebViewClient(data -> {
            runOnUiThread(() -> {
                if (dataSubmitted.compareAndSet(false, true)) {
                    showProgressView();
                    challengeCallback.sendChallengeRequest(this, data, ResendChallengeOption.NO, false);
                } else {
                    Logger.log(LogLevel.WARNING, "Attempt to submit multiple challenge html data detected. " +
                            "Data ignored because another data already submitted.");
                }
            });
        });
        webView.setSdkWebViewClient(client);

        Intent intent = getIntent();
        String data = intent.getStringExtra("acsHtml");
        String refresh = intent.getStringExtra("acsHTMLRefresh");
        if (data != null) {
            try {
                // The extra is read as URL-safe Base64 without padding, and the bytes are turned
                // back into UTF-8 text.
                html = new String(Base64.decode(data.getBytes(StandardCharsets.UTF_8.name()), Base64.URL_SAFE | Base64.NO_PADDING), StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                Logger.log(LogLevel.ERROR, e);
            }
            webView.loadDataWithBaseURL(null, html, "text/html", StandardCharsets.UTF_8.name(), null);
        } else {
            Logger.log(LogLevel.ERROR, "No HTML data to display. Finishing activity...");
            finish();
        }

        // The refresh page is optional; without it onResume always reloads the initial html.
        if (refresh != null) {
            refreshHtml = null;
            try {
                refreshHtml = new String(Base64.decode(refresh.getBytes(StandardCharsets.UTF_8.name()), Base64.URL_SAFE | Base64.NO_PADDING), StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                Logger.log(LogLevel.ERROR, e);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("refreshUi", refreshUi);
        outState.putBoolean("dataSubmitted", dataSubmitted.get());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshUi && refreshHtml != null) {
            webView.loadDataWithBaseURL(null, refreshHtml, "text/html", StandardCharsets.UTF_8.name(), null);
        } else {
            webView.loadDataWithBaseURL(null, html, "text/html", StandardCharsets.UTF_8.name(), null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Rotation leaves refreshUi false, so the initial page is reloaded; leaving and returning
        // sets it true and shows the refresh page when one exists.
        refreshUi = !isChangingConfigurations();
    }
}
