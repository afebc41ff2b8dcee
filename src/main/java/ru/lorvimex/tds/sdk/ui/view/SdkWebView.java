package ru.lorvimex.tds.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.lorvimex.tds.sdk.web.ChallengeWebViewClient;

/**
 * WebView with JavaScript and content access turned off and caching disabled. Callers cannot alter
 * these settings, attach a JavaScript interface or set an arbitrary client.
 */
public final class SdkWebView extends WebView {

    public SdkWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // super.getSettings() is used because this class's own override returns null.
        super.getSettings().setJavaScriptEnabled(false);
        super.getSettings().setAllowContentAccess(false);
        super.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    public WebSettings getSettings() {
        /*
        returns null so the settings fixed in the constructor
        cannot be changed from outside
         */
        return null;
    }

    @Override
    public void setWebViewClient(final WebViewClient client) {
        /*
        ignored; the client is set through setSdkWebViewClient
         */
    }

    @Override
    public void addJavascriptInterface(final Object object, final String name) {
        /*
        ignored so no JavaScript interface can be added
         */
    }

    /**
     * The only way to install a client, and it must be a ChallengeWebViewClient.
     */
    public void setSdkWebViewClient(final ChallengeWebViewClient client) {
        super.setWebViewClient(client);
    }
}
