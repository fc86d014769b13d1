/*
 * Drives MainActivity under Robolectric with RecordingWebView as the WebView shadow. The test
 * plays the page's part by calling the activity's WebViewClient and WebChromeClient callbacks
 * directly, then reads the results off the recorded URLs, scripts and panel visibilities. Views
 * are reached by index in the activity's root FrameLayout: 0 is the WebView, 1 the loading panel,
 * 2 the error panel and 3 whatever covers them. Each test calls launch first, which replaces
 * controller and activity. The static helpers root, page and press are shared with
 * NativePlayerTest.
 */
package nl.briberio.webshell;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shell's jobs, with the test playing the page's and the WebView's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class MainActivityTest {
    /**
     * Loaded on every launch after the first and on retry; after wiping caches the shell loads it
     * with "&shell_cache=1" appended.
     */
    static final String PLAYER = "http://localhost:8080/webplayer/?shell=android-tv&native=android";
    /**
     * Loaded on the very first launch, together with a cleared WebView cache.
     */
    static final String REFRESH = "http://localhost:8080/webplayer/refresh.html?shell=android-tv&native=android";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void launch() {
        // setup() takes the activity through create, start and resume; a second launch builds a
        // new activity whose WebView has recorded nothing yet.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The activity's FrameLayout: WebView, loading panel, error panel, then what covers them. */
    static ViewGroup root(MainActivity activity) {
        // Every index-based helper below depends on this child order; the casts fail if the top
        // view of the layout is not a ViewGroup.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static RecordingWebView page(MainActivity activity) {
        // Works because @Config installs RecordingWebView as the shadow of every WebView, so child
        // 0 yields the recording.
        return Shadow.extract(root(activity).getChildAt(0));
    }

    static void press(MainActivity activity, int key) {
        // Sends down then up, as a remote does; the back and channel tests count one script per
        // such pair.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    private WebView webView() {
        return (WebView) root(activity).getChildAt(0);
    }

    private int loading() {
        return root(activity).getChildAt(1).getVisibility();
    }

    private int error() {
        return root(activity).getChildAt(2).getVisibility();
    }

    private WebViewClient client() {
        return page(activity).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return page(activity).getWebChromeClient();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers getUrl with the parsed Uri and any other method with mainFrame, so
        // only boolean getters such as isForMainFrame work on it; calling a method with another
        // return type fails with ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void firstLaunchRefreshesAndLaterLaunchesLoadThePlayer() {
        launch();
        assertEquals(List.of(REFRESH), page(activity).loaded);
        assertTrue(page(activity).wasClearCacheCalled());
        assertEquals(View.VISIBLE, loading());
        assertEquals(View.GONE, error());
        // The second launch in the same test sees what the first left behind and loads only the
        // player.
        launch();
        assertEquals(List.of(PLAYER), page(activity).loaded);
    }

    @Test
    public void updateWipesTheCachesOnceThenLoadsThePlayer() {
        launch();
        RecordingWebView page = page(activity);
        // REFRESH finishing runs nothing; the next step, PLAYER finishing, runs one script that
        // deletes every cache by name.
        client().onPageFinished(webView(), REFRESH);
        assertEquals(View.VISIBLE, loading());
        assertTrue(page.scripts.isEmpty());
        client().onPageFinished(webView(), PLAYER);
        assertEquals(View.VISIBLE, loading());
        assertEquals(1, page.scripts.size());
        assertTrue(page.scripts.get(0).contains("caches.delete(name)"));
        // about:blank finishing, after the wipe script, is what starts the reload with
        // shell_cache=1.
        client().onPageFinished(webView(), "about:blank");
        assertEquals(List.of(REFRESH, PLAYER + "&shell_cache=1"), page.loaded);
        client().onPageFinished(webView(), PLAYER + "&shell_cache=1");
        // Neither the cache-busted page nor an empty URL finishing starts another load or wipe, so
        // the wipe happens once, and loading is now hidden.
        client().onPageFinished(webView(), "");
        assertEquals(2, page.loaded.size());
        assertEquals(1, page.scripts.size());
        assertEquals(View.GONE, loading());
        // A later player page carrying updated=2 sends the shell back to the plain PLAYER URL with
        // the loading panel shown.
        client().onPageFinished(webView(), "http://localhost:8080/webplayer/?updated=2");
        assertEquals(PLAYER, page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, loading());
    }

    @Test
    public void panelsFollowProgressAndErrorsAndRetryReloadsThePlayer() {
        launch();
        // Progress 89 keeps the loading panel and 90 hides it, so the cut-off lies between them.
        chrome().onProgressChanged(webView(), 89);
        assertEquals(View.VISIBLE, loading());
        chrome().onProgressChanged(webView(), 90);
        assertEquals(View.GONE, loading());
        // Errors for subresources, marked as not main-frame, leave the error panel hidden; the
        // error and response passed are null.
        client().onReceivedError(webView(), request(PLAYER + "logo.png", false), null);
        client().onReceivedHttpError(webView(), request(PLAYER + "logo.png", false), null);
        assertEquals(View.GONE, error());
        client().onReceivedError(webView(), request(PLAYER, true), null);
        // The third child of the error panel is clicked next as the retry button; it hides the
        // error, shows loading and reloads PLAYER.
        assertEquals(View.VISIBLE, error());
        ((ViewGroup) root(activity).getChildAt(2)).getChildAt(2).performClick();
        assertEquals(View.GONE, error());
        assertEquals(View.VISIBLE, loading());
        assertEquals(PLAYER, page(activity).getLastLoadedUrl());
        // An HTTP error on the main frame shows the error panel and also hides the loading panel.
        client().onReceivedHttpError(webView(), request(PLAYER, true), null);
        assertEquals(View.VISIBLE, error());
        assertEquals(View.GONE, loading());
    }

    @Test
    public void backAsksThePageThenGoesBackOrMovesTheTaskToBack() {
        launch();
        RecordingWebView page = page(activity);
        // The second press comes before the page answers the first and adds no script.
        press(activity, KeyEvent.KEYCODE_BACK);
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(1, page.scripts.size());
        // A "handled" answer ends the press; a "native" answer with history goes back once without
        // leaving; a null answer without history moves the task to the back.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        page.setCanGoBack(true);
        press(activity, KeyEvent.KEYCODE_BACK);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"native\"");
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        page.setCanGoBack(false);
        press(activity, KeyEvent.KEYCODE_BACK);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        int[] hidden = {0};
        // With a fullscreen view shown, back hides it through its callback and shows the WebView
        // again without asking the page, so the script count stays at 3 from the four earlier
        // presses.
        chrome().onShowCustomView(new View(activity), () -> hidden[0]++);
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(1, hidden[0]);
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertEquals(3, page.scripts.size());
    }

    @Test
    public void channelKeysStepThePageOncePerPress() {
        launch();
        // CHANNEL_UP and MEDIA_NEXT map to "next" and the other two to "previous", matching i < 2
        // in the check below.
        int[] keys = {KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS};
        for (int i = 0; i < keys.length; i++) {
            // A first down, a repeat with count 1 and the up are all consumed, yet each press adds
            // exactly one script.
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keys[i], 0)));
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keys[i], 1)));
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keys[i])));
            assertEquals(i + 1, page(activity).scripts.size());
            assertEquals("window.EasyVoiceTVZap&&window.EasyVoiceTVZap(" + (i < 2 ? "\"next\"" : "\"previous\"") + ")",
                page(activity).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void fullscreenVideoCoversTheWebViewAndDeclinesASecondRequest() {
        launch();
        View video = new View(activity);
        int[] hidden = {0, 0};
        chrome().onShowCustomView(video, () -> hidden[0]++);
        // The fullscreen view goes on top as child 3 and hides the WebView.
        assertSame(video, root(activity).getChildAt(3));
        assertEquals(View.GONE, webView().getVisibility());
        // A second request while one is shown is declined: its callback runs at once and no fifth
        // child appears.
        chrome().onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(1, hidden[1]);
        assertEquals(4, root(activity).getChildCount());
        // Hiding removes the view, shows the WebView again and calls the first callback once.
        chrome().onHideCustomView();
        assertEquals(3, root(activity).getChildCount());
        assertEquals(View.VISIBLE, webView().getVisibility());
        assertEquals(1, hidden[0]);
    }

    @Test
    public void aGoneRendererIsReplacedUnderTheOverlays() {
        launch();
        WebView crashed = webView();
        // This press leaves a question to the page unanswered; the replacement WebView still gets
        // a script for the next press, so that pending state does not carry over.
        press(activity, KeyEvent.KEYCODE_BACK);
        // Returning true tells WebView the crash was handled; the crashed view is destroyed and a
        // new one takes index 0, loading only PLAYER, so the panels stay above it.
        assertTrue(client().onRenderProcessGone(crashed, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_IMPORTANT; }
        }));
        assertNotSame(crashed, webView());
        assertTrue(shadowOf(crashed).wasDestroyCalled());
        assertEquals(3, root(activity).getChildCount());
        assertEquals(List.of(PLAYER), page(activity).loaded);
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(1, page(activity).scripts.size());
    }

    @Test
    public void onlyHttpAndHttpsNavigationStaysInTheWebView() {
        launch();
        // http and https URLs are left to the WebView (false); an intent: URL and a relative path
        // without a scheme are overridden (true).
        assertFalse(client().shouldOverrideUrlLoading(webView(), request("http://localhost:8080/webplayer/live", true)));
        assertFalse(client().shouldOverrideUrlLoading(webView(), request("https://localhost/webplayer/", true)));
        assertTrue(client().shouldOverrideUrlLoading(webView(), request("intent://scan#Intent;end", true)));
        assertTrue(client().shouldOverrideUrlLoading(webView(), request("webplayer/live", true)));
    }

    @Test
    public void pagePerfLinesGoToTheirOwnLog() {
        launch();
        // A console line starting with "EVT_PERF " is consumed and logged under EVT_PERF_WEB
        // without that prefix; "EVT_PERFORMANCE" lacks the space, so it is neither consumed nor
        // logged.
        assertTrue(chrome().onConsoleMessage(new ConsoleMessage("EVT_PERF PLAYER_READY ms=12", "", 1, ConsoleMessage.MessageLevel.LOG)));
        assertEquals("PLAYER_READY ms=12", ShadowLog.getLogsForTag("EVT_PERF_WEB").get(0).msg);
        assertFalse(chrome().onConsoleMessage(new ConsoleMessage("EVT_PERFORMANCE", "", 1, ConsoleMessage.MessageLevel.LOG)));
        assertEquals(1, ShadowLog.getLogsForTag("EVT_PERF_WEB").size());
    }

    @Test
    public void aRecreatedActivityRestoresTheWebViewInsteadOfLoading() {
        launch();
        // Gives the WebView a history entry, so its saved state has a URL to restore.
        page(activity).pushEntryToHistory(REFRESH);
        controller.recreate();
        activity = controller.get();
        // The recreated activity restores REFRESH from saved state without any loadUrl call.
        assertTrue(page(activity).loaded.isEmpty());
        assertEquals(REFRESH, webView().getUrl());
    }
}
