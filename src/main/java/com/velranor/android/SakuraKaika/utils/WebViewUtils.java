/*
 * Loads a URL into a WebView, adding an app header only when the URL's host matches the host of
 * the configured web domain.
 */
package com.velranor.android.SakuraKaika.utils;

import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class WebViewUtils {
    private static final String SECRET_HEADER_NAME = "X-App-Secret";

    public static void loadUrlWithSecret(WebView webView, String url) {
        if (webView != null && url != null && !url.isEmpty()) {
            Map<String, String> extraHeaders = new HashMap<>();
            String secret = "YOUR_APP_SECRET";
            // The secret goes only to the service's own web host, never to another site.
            if (Uri.parse(AppConfig.getWebDomain()).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                extraHeaders.put(SECRET_HEADER_NAME, secret);
            }
            webView.loadUrl(url, extraHeaders);
        }
    }
}
