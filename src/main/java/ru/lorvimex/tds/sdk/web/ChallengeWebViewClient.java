/*
 * Intercepts WebView traffic for challenge pages. Any request whose URL starts, ignoring case,
 * with the challenge prefix has its query string handed to the callback. Every request not using
 * the data scheme is answered with an empty HTML response instead of being fetched, so only data
 * URLs load normally.
 */
package ru.lorvimex.tds.sdk.web;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;

/**
 * WebViewClient to handle challenge
 */
public final class ChallengeWebViewClient extends WebViewClient {
    /**
     * May be null, in which case intercepted challenge requests are still answered but not
     * reported.
     */
    public final ChallengeCallback callback;

    /**
     * C-tor
     *
     * @param callback - the challenge callback
     */
    public ChallengeWebViewClient(ChallengeCallback callback) {
        this.callback = callback;
    }

    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String urlString = request.getUrl().toString();
        if (urlString.toLowerCase().startsWith("HTTPS://EMV3DS/challenge".toLowerCase())) {
            if (callback != null) {
                callback.onQuery(request.getUrl().getQuery());
            }
        }
        if (!"data".equals(request.getUrl().getScheme())) {
            return new WebResourceResponse(
                "text/html",
                "utf-8",
                new ByteArrayInputStream(new byte[]{})
            );
        }
        return null;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only the exact challenge URL, ignoring case and with no query, goes to the default
        // handling. Any other URL returns false so the WebView loads it, and
        // shouldInterceptRequest then answers that load.
        if ("HTTPS://EMV3DS/challenge".equalsIgnoreCase(url)) {
            return super.shouldOverrideUrlLoading(view, url);
        } else {
            return false;
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        // Nothing to do
    }

    /**
     * Callback for intercepted challenge requests
     */
    public interface ChallengeCallback {
        /**
         * Called with the query of an intercepted challenge request
         *
         * @param query query string of the challenge URL
         */
        void onQuery(String query);
    }
}
