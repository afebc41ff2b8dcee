package ru.lorvimex.tds.sdk.network;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State of one transaction that its ACS requests and image downloads share: the cookies the
 * servers set.
 */
public class SdkStorage {

    public final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    /**
     * Opens a connection that carries the cookies set earlier in this transaction.
     */
    public HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, List<String>> header : cookies.get(toUri(connection), new HashMap<>()).entrySet()) {
            for (String value : header.getValue()) {
                connection.addRequestProperty(header.getKey(), value);
            }
        }
        return connection;
    }

    public void saveCookies(HttpURLConnection connection) throws IOException {
        cookies.put(toUri(connection), connection.getHeaderFields());
    }

    public final URI toUri(HttpURLConnection connection) throws IOException {
        try {
            return connection.getURL().toURI();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
