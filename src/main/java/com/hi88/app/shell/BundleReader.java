/*
 * Answers WebView requests for one fixed host from files packed in the app's assets under web/, so
 * the bundled page loads without network access. Requests for any other host get null back and
 * load normally, and a file that is not in the bundle gets a 404 response.
 */
package com.hi88.app.shell;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.URLConnection;

/**
 * Phục vụ gói giao diện web đi kèm ứng dụng tại https://hi88.local/.
 *
 * Each request for that host is answered from the app's assets under web/; any other host is
 * left to the WebView.
 */
public class BundleReader extends WebViewClient {

    private static final String HOST = "hi88.local";

    private final Context context;

    public BundleReader(Context context) {
        this.context = context;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Returning null for other hosts hands the request back to the WebView's own loading.
        if (!HOST.equals(url.getHost())) return null;
        // getPath() leaves the query out.
        String name = "web" + url.getPath();
        try {
            // The MIME type is guessed from the file extension, so .html gives text/html; the
            // opened asset stream becomes the response body.
            return new WebResourceResponse(URLConnection.guessContentTypeFromName(name), "UTF-8",
                    context.getAssets().open(name));
        } catch (IOException e) {
            // Tệp không có trong gói.
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
    }
}
