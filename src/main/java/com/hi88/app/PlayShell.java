/*
 * Hosts one full-screen WebView that loads a web UI and gives its scripts a small native bridge.
 * onCreate builds the view through mount, and any Throwable there swaps in a plain text screen
 * that shows the error. A back press first asks the page to handle it, then falls back to WebView
 * history, then closes the activity. The shared board field is null until mount creates the
 * WebView and again after onDestroy, so each lifecycle method checks it first.
 */
package com.hi88.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hi88.app.shell.BundleReader;

/**
 * Vỏ Lộc Phát 888 (Android).
 *
 * Một cửa sổ toàn màn hình duy nhất chứa WebView hiển thị giao diện web.
 * Không có thanh địa chỉ, không thu phóng.
 */
public class PlayShell extends Activity {

    /**
     * Opaque ARGB colour shared by the WebView, its holder, the status and navigation bars and the
     * error screen.
     */
    private static final int INK = 0xFF22044A;
    private static final String TAG = "LocPhatShell";

    private WebView board;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Catching Throwable rather than Exception also covers Errors raised while building the
        // view, so the user sees a message instead of a crash.
        try {
            mount();
        } catch (Throwable t) {
            Log.e(TAG, "không dựng được cửa sổ", t);
            showProblem(t);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void mount() {
        // Remote debugging of web content is on only for debuggable builds, and the call applies
        // to every WebView in the process.
        boolean debugBuild = (getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        WebView.setWebContentsDebuggingEnabled(debugBuild);

        board = new WebView(this);
        WebSettings ws = board.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        ws.setTextZoom(100);
        ws.setMediaPlaybackRequiresUserGesture(false);
        // The page comes from an https URL, so file and content URIs stay blocked.
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        board.setBackgroundColor(INK);
        board.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        board.setVerticalScrollBarEnabled(false);
        board.setHorizontalScrollBarEnabled(false);
        board.setWebViewClient(new BundleReader(this));
        board.setWebChromeClient(new WebChromeClient());
        // Page scripts reach this object as window.LuckyShell, and only its @JavascriptInterface
        // methods are callable.
        board.addJavascriptInterface(new Hooks(), "LuckyShell");

        FrameLayout holder = new FrameLayout(this);
        holder.setBackgroundColor(INK);
        holder.addView(board, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(holder);

        getWindow().setStatusBarColor(INK);
        // The navigation bar colour is set only on API 27 (O_MR1) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            getWindow().setNavigationBarColor(INK);
        }
        // Trang chính của giao diện; các yêu cầu do BundleReader xử lý.
        board.loadUrl("https://hi88.local/index.html");
    }

    private void showProblem(Throwable t) {
        // The inner catch keeps a failure here from escaping onCreate as well.
        try {
            TextView tv = new TextView(this);
            tv.setText("Lộc Phát 888\n\nKhông mở được nội dung.\n\n"
                    + t.getClass().getSimpleName() + ": "
                    + t.getMessage());
            tv.setTextColor(0xFFFFF3E2);
            tv.setBackgroundColor(INK);
            tv.setPadding(48, 180, 48, 48);
            tv.setTextSize(15);
            setContentView(tv);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        final WebView v = board;
        if (v == null) { finish(); return; }
        // The script yields true only when LP.UI.backPress exists and returns truthy, and any
        // exception yields false; the result arrives as a JSON string, hence the compare with
        // "true".
        String probe = "(function(){try{return !!(window.LP&&LP.UI"
                + "&&LP.UI.backPress&&LP.UI.backPress());}catch(e){return false;}})()";
        // The callback runs later on the UI thread, so v holds the WebView captured at press time.
        v.evaluateJavascript(probe, val -> {
            if ("true".equals(val)) return; // trang web đã tự xử lý nút lùi
            if (v.canGoBack()) v.goBack();
            else finish();
        });
    }

    @Override
    protected void onPause() {
        // The WebView is paused before the activity and resumed after it.
        if (board != null) board.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (board != null) board.onResume();
    }

    @Override
    protected void onDestroy() {
        if (board != null) {
            // Loading about:blank before destroy stops the current page, and nulling the field
            // makes the other callbacks skip the dead view.
            board.loadUrl("about:blank");
            board.destroy();
            board = null;
        }
        super.onDestroy();
    }

    /** Cầu nối cho trang web gọi ra máy (mở trình duyệt ngoài…). */
    private class Hooks {
        @JavascriptInterface
        public String shell() { return "android"; }

        @JavascriptInterface
        public void open(final String url) {
            if (url == null || url.isEmpty()) return;
            // Only http, https and mailto links open; anything else is silently dropped.
            if (!(url.startsWith("http://") || url.startsWith("https://")
                    || url.startsWith("mailto:"))) return;
            // Bridge calls arrive off the main thread, so the activity start is posted to the UI
            // thread, and a failure such as no app handling the link is ignored.
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                }
            });
        }

        @JavascriptInterface
        public void exit() {
            // Finishing is posted to the UI thread for the same reason.
            runOnUiThread(PlayShell.this::finish);
        }
    }
}
