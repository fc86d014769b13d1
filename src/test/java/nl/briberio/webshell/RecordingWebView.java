/*
 * Shadows WebView for these tests. It records each URL passed to loadUrl and each script passed to
 * evaluateJavascript, then hands on to ShadowWebView, whose own last-URL and last-callback
 * bookkeeping the tests also read.
 */
package nl.briberio.webshell;

import android.graphics.Rect;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every URL and script that a WebView is asked to load and run, and counts its focus requests. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> loaded = new ArrayList<>();
    final List<String> scripts = new ArrayList<>();
    int focusRequests;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loaded.add(url);
        super.loadUrl(url);
    }

    @Implementation
    protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Counts each request and reports success without moving focus.
        focusRequests++;
        return true;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
