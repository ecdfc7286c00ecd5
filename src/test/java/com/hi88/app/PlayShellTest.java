/*
 * Starts PlayShell through Robolectric and checks the WebView it builds: the start URL, the
 * asset-serving client, the JavaScript bridge, how back presses are handled, how lifecycle calls
 * are passed on, and the error screen shown when WebView setup throws. The helpers at the end find
 * the WebView inside the content view, build fake requests and call bridge methods by reflection.
 * Each test calls setup() once and then inspects the shadow.
 */
package com.hi88.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hi88.app.shell.BundleReader;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Starts PlayShell as Android does; ShadowWebView plays the page's part. */
@RunWith(RobolectricTestRunner.class)
public class PlayShellTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own controller and
     * activity.
     */
    private final ActivityController<PlayShell> controller =
            Robolectric.buildActivity(PlayShell.class);

    @Test
    public void launchShowsTheBundleInAFullScreenWebView() {
        PlayShell shell = controller.setup().get();
        ShadowWebView web = shadowOf(board(shell));
        assertEquals("https://hi88.local/index.html", web.getLastLoadedUrl());
        assertTrue(web.getWebViewClient() instanceof BundleReader);
        assertNotNull(web.getJavascriptInterface("LuckyShell"));
        assertNull(shell.getActionBar());
    }

    @Test
    public void backPressFollowsThePageAnswer() {
        PlayShell shell = controller.setup().get();
        ShadowWebView web = shadowOf(board(shell));
        shell.onBackPressed();
        // Back does not navigate at once: the shell asks the page and acts only when the
        // evaluateJavascript callback delivers an answer.
        assertTrue(web.getLastEvaluatedJavascript().contains("LP.UI.backPress()"));
        // The same callback is reused below for several answers; a plain true means the page
        // handled back itself.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        web.setCanGoBack(true);
        assertEquals(0, web.getGoBackInvocations());
        // A quoted string is not the boolean true, so the shell uses WebView history instead and
        // goes back exactly once.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shell.isFinishing());
        web.setCanGoBack(false);
        // With no answer from the page and no history left, the activity finishes.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shell.isFinishing());
    }

    @Test
    public void bridgeAnswersOpensWebAndMailLinksAndExits() throws Exception {
        PlayShell shell = controller.setup().get();
        Object hooks = shadowOf(board(shell)).getJavascriptInterface("LuckyShell");
        ShadowActivity activity = shadowOf(shell);
        assertEquals("android", call(hooks, "shell"));
        // Each of http, https and mailto produces one ACTION_VIEW intent that carries the URL
        // unchanged.
        for (String url : new String[] {"http://example.com/", "https://example.com/a",
                "mailto:help@example.com"}) {
            call(hooks, "open", url);
            Intent sent = activity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(url, sent.getDataString());
        }
        // An intent: link and an empty string start nothing, so no activity is queued afterwards.
        call(hooks, "open", "intent://example.com/");
        call(hooks, "open", "");
        assertNull(activity.getNextStartedActivity());
        call(hooks, "exit");
        assertTrue(shell.isFinishing());
    }

    @Test
    public void lifecycleReachesTheWebView() {
        ShadowWebView web = shadowOf(board(controller.setup().get()));
        assertTrue(web.wasOnResumeCalled());
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.stop().destroy();
        // On destroy the WebView is pointed at about:blank before it is destroyed.
        assertEquals("about:blank", web.getLastLoadedUrl());
        assertTrue(web.wasDestroyCalled());
    }

    @Test
    @Config(shadows = BrokenWebView.class)
    public void failedMountShowsTheErrorScreenAndBackCloses() {
        PlayShell shell = controller.setup().get();
        // On failure the first content child is a TextView that shows the exception class and
        // message in place of the WebView frame.
        TextView problem = (TextView) content(shell).getChildAt(0);
        assertTrue(problem.getText().toString()
                .contains("IllegalStateException: không có WebView"));
        // With no page to ask, back closes the error screen directly.
        shell.onBackPressed();
        assertTrue(shell.isFinishing());
    }

    @Test
    public void bundleReaderServesTheBundleFromAssets() throws Exception {
        WebView board = board(controller.setup().get());
        WebViewClient client = shadowOf(board).getWebViewClient();
        WebResourceResponse page =
                client.shouldInterceptRequest(board, request("https://hi88.local/index.html?v=1"));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8)
                .contains("<h1>Lộc Phát 888</h1>"));
        // A missing bundle file gets a 404 response instead of null, so the request is not passed
        // on to the WebView's own loading.
        assertEquals(404, client.shouldInterceptRequest(
                board, request("https://hi88.local/missing.js")).getStatusCode());
        assertNull(client.shouldInterceptRequest(board, request("https://example.com/index.html")));
    }

    @Implements(WebView.class)
    public static class BrokenWebView extends ShadowWebView {
        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            throw new IllegalStateException("không có WebView");
        }
    }

    private static ViewGroup content(PlayShell shell) {
        return shell.findViewById(android.R.id.content);
    }

    private static WebView board(PlayShell shell) {
        // The WebView is expected as the first child of a FrameLayout that is itself the first
        // content child; these casts throw if that layout changes.
        return (WebView) ((FrameLayout) content(shell).getChildAt(0)).getChildAt(0);
    }

    private static WebResourceRequest request(String url) {
        // The proxy returns the parsed Uri from every method; BundleReader calls only getUrl(),
        // and any method with another return type would throw ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /** Calls a bridge method as the page does: only methods marked for JavaScript are reachable. */
    private static Object call(Object hooks, String name, String... args) throws Exception {
        // Bridge methods here take only String parameters, so the argument count alone decides the
        // signature.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = hooks.getClass().getMethod(name, types);
        // The test fails if the annotation is missing, because the WebView exposes only annotated
        // methods to the page.
        assertNotNull(method.getAnnotation(JavascriptInterface.class));
        // This allows the call even when the class of the hooks object is not public.
        method.setAccessible(true);
        return method.invoke(hooks, (Object[]) args);
    }
}
