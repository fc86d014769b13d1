/*
 * Hosts a full-screen web player page in a WebView and layers native views over it: a loading
 * panel, an error panel with a retry button, a fullscreen custom view handed out by the page, and
 * a Media3 ExoPlayer surface that page script opens through a JavaScript bridge. onCreate builds
 * the player URL from a string resource; on the first launch after the version code changes it
 * starts at a refresh page instead, and onPageFinished then clears service workers and caches and
 * reloads the player with a cache-busting parameter. Back, channel and media-next/previous keys
 * are offered to page functions, and back falls back to WebView history or moving the task to the
 * back. Native player changes travel to the page as JSON events tagged with the request's stream
 * token, sent by NativePlayerListener and by a once-per-second progress runnable.
 */
package nl.briberio.webshell;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin WebView wrapper around the web player.
 *
 * <p>The shell handles the Android integration: immersive mode, D-pad/back routing
 * and a WebView tuned for TV.</p>
 */
public final class MainActivity extends Activity {
    static final String LOG_TAG = "EasyVoiceWebShell";
    /**
     * Captured when the class is initialised, so every logPerf elapsed time is measured from that
     * point rather than from onCreate.
     */
    private static final long APP_STARTED_AT = SystemClock.elapsedRealtime();

    private FrameLayout root;
    private WebView webView;
    /**
     * Set by refreshWebplayerAssets and used once by onPageFinished when about:blank finishes
     * loading; null means no reload is queued.
     */
    private String pendingReloadUrl;
    /**
     * True from the moment buildStartUrl sees a new version code until refreshWebplayerAssets
     * runs; onCreate also uses it to clear the WebView cache.
     */
    private boolean appUpdatePending;
    private View loadingView;
    private View errorView;
    /**
     * Stops back queries from stacking while one page evaluation is still unanswered; cleared in
     * that evaluation's callback and after a renderer crash.
     */
    private boolean backDispatchPending;
    /**
     * Non-null while a fullscreen view supplied by the page covers the WebView; its callback must
     * be told when the view goes away.
     */
    private View customVideoView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Player and view are set together by openNativePlayer and cleared by closeNativePlayer;
     * handleBack treats either one being non-null as the native player being open.
     */
    private ExoPlayer nativePlayer;
    private PlayerView nativePlayerView;
    private String playerUrl;
    private String startUrl;
    /**
     * Written by NativePlayerListener.onIsPlayingChanged and by onPause; onResume restarts
     * playback only when it is true.
     */
    boolean nativePlayerWasPlaying;
    /**
     * Lets NativePlayerListener send first_frame once per opened stream; openNativePlayer resets
     * it.
     */
    boolean nativePlayerFirstFrame;
    /**
     * Taken from the page's play request (0 when absent, through optLong) and attached to every
     * event sent back to the page.
     */
    long nativePlayerStreamToken;
    private final Handler nativePlayerHandler = new Handler(Looper.getMainLooper());
    /**
     * Reports position, duration and buffered time in seconds while the native player exists and
     * reschedules itself every 1000 ms, so closeNativePlayer must remove it from the handler or it
     * keeps running.
     */
    private final Runnable nativePlayerProgress = new Runnable() {
        @Override
        public void run() {
            // Ends the loop once the player has been released, even if a run was already queued.
            if (nativePlayer == null) return;
            JSONObject payload = new JSONObject();
            putJson(payload, "position", nativePlayer.getCurrentPosition() / 1000.0);
            // Milliseconds become seconds, e.g. 125000 ms is sent as 125.0; an unknown duration,
            // which ExoPlayer reports as a negative value, is sent as 0.
            putJson(payload, "duration", nativePlayer.getDuration() > 0 ? nativePlayer.getDuration() / 1000.0 : 0);
            putJson(payload, "buffered", nativePlayer.getBufferedPosition() / 1000.0);
            putJson(payload, "playing", nativePlayer.isPlaying());
            dispatchNativePlayerEvent("progress", payload);
            nativePlayerHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logPerf("APP_LAUNCH", "h96=false sdk=" + Build.VERSION.SDK_INT);
        // Must run before setContentView further down; requesting a window feature after content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // playerUrl has to exist first because buildStartUrl returns it when the version code is
        // unchanged.
        playerUrl = buildPlayerUrl();
        startUrl = buildStartUrl();
        root = new FrameLayout(this);
        webView = createWebView();
        // appUpdatePending was set by buildStartUrl just above, so the HTTP cache is dropped only
        // on the first launch after a version change.
        if (appUpdatePending) webView.clearCache(true);
        loadingView = createLoadingView();
        errorView = createErrorView();
        // Child order sets stacking: the WebView at the bottom, the loading panel above it and the
        // error panel on top, which starts hidden.
        root.addView(webView, fullScreenLayoutParams());
        root.addView(loadingView, fullScreenLayoutParams());
        root.addView(errorView, fullScreenLayoutParams());
        errorView.setVisibility(View.GONE);
        setContentView(root);
        hideSystemUi();
        // A fresh start shows the loading panel and loads startUrl; after recreation the saved
        // WebView state is restored instead of loading again.
        if (savedInstanceState == null) {
            showLoading(true);
            webView.loadUrl(startUrl);
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        webView.onResume();
        // Resumes the native player only if it was playing when onPause ran.
        if (nativePlayer != null && nativePlayerWasPlaying) nativePlayer.play();
    }

    @Override
    protected void onPause() {
        if (nativePlayer != null) {
            // Records the state before pausing, so onResume restarts playback only if it was
            // playing. It is stored after pause(), whose onIsPlayingChanged(false) clears the flag.
            final boolean playing = nativePlayer.isPlaying();
            nativePlayer.pause();
            nativePlayerWasPlaying = playing;
        }
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies immersive mode whenever the window regains focus.
        if (hasFocus) hideSystemUi();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        // Back is consumed on both down and up but acted on only on ACTION_UP, so one press calls
        // handleBack once.
        if (key == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) handleBack();
            return true;
        }

        // These keys are always consumed; only the first down event of a press is sent, so holding
        // a key does not repeat the step.
        if (isChannelStepKey(key)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                dispatchChannelStep(key);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Channel up and media next map to "next", channel down and media previous to "previous"; the
     * script checks that the page function exists before calling it, so nothing happens if it is
     * undefined.
     */
    private void dispatchChannelStep(int key) {
        if (webView == null) return;
        String direction = key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_MEDIA_NEXT ? "next" : "previous";
        webView.evaluateJavascript(
            "window.EasyVoiceTVZap&&window.EasyVoiceTVZap(" + JSONObject.quote(direction) + ")",
            null
        );
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onDestroy() {
        // Releases the native player without a closed event, before the WebView that would receive
        // events is destroyed.
        closeNativePlayer(false);
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    /**
     * Builds a WebView with JavaScript, DOM storage, cookies and gesture-free autoplay, and
     * exposes NativePlayerBridge to page script; used at startup and again after a renderer crash.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private WebView createWebView() {
        logPerf("WEBVIEW_CREATED", "package=" + currentWebViewVersion());
        WebView view = new WebView(this);
        view.setBackgroundColor(Color.BLACK);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(false);
        // Pins text zoom at 100% so the system font scale does not change the page layout.
        settings.setTextZoom(100);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Appends a shell marker to the stock user agent string.
        settings.setUserAgentString(settings.getUserAgentString() + " EasyVoiceTVAndroidShell/2.0");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the renderer keeps important priority even while the view is
            // not visible, because the second argument is false.
            view.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }

        WebView.setWebContentsDebuggingEnabled(false);
        view.setWebViewClient(new ShellWebViewClient());
        view.setWebChromeClient(new ShellWebChromeClient());
        // Bridge methods are invoked on a WebView background thread, which is why
        // NativePlayerBridge posts its work to the UI thread.
        view.addJavascriptInterface(new NativePlayerBridge(), "EasyVoiceNativePlayer");
        view.requestFocus();
        return view;
    }

    /**
     * Looks up the webplayer_url string resource by name and appends shell=android-tv and
     * native=android to its query.
     */
    private String buildPlayerUrl() {
        int resourceId = getResources().getIdentifier("webplayer_url", "string", getPackageName());
        Uri webplayerUrl = Uri.parse(getString(resourceId));
        return webplayerUrl.buildUpon()
            .appendQueryParameter("shell", "android-tv")
            .appendQueryParameter("native", "android")
            .build()
            .toString();
    }

    /**
     * Compares the version code stored in the activity's private preferences with the installed
     * one and returns playerUrl when they match. Otherwise it stores the new code, sets
     * appUpdatePending and returns the base URL with refresh.html appended as a path segment and
     * the same two query parameters. A fresh install reads 0 as the previous code, so its first
     * launch also takes the refresh path unless the current code is 0.
     */
    private String buildStartUrl() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        int previousVersion = preferences.getInt("web_shell_version", 0);
        int currentVersion = currentVersionCode();
        if (previousVersion == currentVersion) return playerUrl;
        // Saved before the refresh runs, so the next launch sees equal codes and goes straight to
        // playerUrl even if this refresh does not complete.
        preferences.edit().putInt("web_shell_version", currentVersion).apply();
        appUpdatePending = true;
        int resourceId = getResources().getIdentifier("webplayer_url", "string", getPackageName());
        Uri refreshUrl = Uri.parse(getString(resourceId)).buildUpon()
            .appendPath("refresh.html")
            .appendQueryParameter("shell", "android-tv")
            .appendQueryParameter("native", "android")
            .build();
        return refreshUrl.toString();
    }

    /**
     * On P and later the long version code is cast to int, keeping its low 32 bits; any lookup
     * failure yields 1.
     */
    private int currentVersionCode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return (int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception ignored) {
            return 1;
        }
    }

    /**
     * Queues playerUrl with shell_cache set to the version code, then runs script that unregisters
     * every service worker and deletes every Cache Storage entry, and in a finally block replaces
     * the page with about:blank whatever happened. onPageFinished sees about:blank with
     * pendingReloadUrl set and loads the queued URL. appUpdatePending is cleared first so that
     * reload does not start another refresh when it finishes.
     */
    private void refreshWebplayerAssets(WebView view) {
        appUpdatePending = false;
        pendingReloadUrl = Uri.parse(playerUrl).buildUpon().appendQueryParameter("shell_cache", String.valueOf(currentVersionCode())).build().toString();
        view.evaluateJavascript(
            "(async function(){try{if(navigator.serviceWorker){const registrations=await navigator.serviceWorker.getRegistrations();await Promise.all(registrations.map(function(item){return item.unregister();}));}if(window.caches){const names=await caches.keys();await Promise.all(names.map(function(name){return caches.delete(name);}));}}catch(e){}finally{window.location.replace('about:blank');}})()",
            null
        );
    }

    /**
     * An 80 by 80 px spinner with a 24 px bottom margin above a label, on the shared dark panel.
     */
    private View createLoadingView() {
        LinearLayout panel = centeredPanel();
        ProgressBar progress = new ProgressBar(this);
        TextView text = new TextView(this);
        text.setText("EasyVoice TV laden...");
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(80, 80);
        progressParams.setMargins(0, 0, 0, 24);
        panel.addView(progress, progressParams);
        panel.addView(text);
        return panel;
    }

    /**
     * Title, message and a retry button that reloads playerUrl; message and button share one
     * LayoutParams with a 16 px top margin.
     */
    private View createErrorView() {
        LinearLayout panel = centeredPanel();
        TextView title = new TextView(this);
        title.setText("EasyVoice TV kan niet laden");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setGravity(Gravity.CENTER);
        TextView message = new TextView(this);
        message.setText("Controleer de internetverbinding en probeer opnieuw.");
        message.setTextColor(0xffd7e2dc);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        message.setGravity(Gravity.CENTER);
        Button retry = new Button(this);
        retry.setText("Opnieuw proberen");
        retry.setAllCaps(false);
        retry.setOnClickListener(v -> reloadFromStart());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonParams.setMargins(0, 16, 0, 0);
        panel.addView(title);
        panel.addView(message, buttonParams);
        panel.addView(retry, buttonParams);
        return panel;
    }

    private LinearLayout centeredPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(64, 64, 64, 64);
        // The alpha byte is nearly opaque, so the panel hides the page beneath it.
        panel.setBackgroundColor(0xf2050807);
        return panel;
    }

    private FrameLayout.LayoutParams fullScreenLayoutParams() {
        return new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
    }

    private void showLoading(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showError(boolean visible) {
        errorView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Used by the retry button; it always loads playerUrl, never startUrl.
     */
    private void reloadFromStart() {
        showError(false);
        showLoading(true);
        webView.loadUrl(playerUrl);
    }

    /**
     * Replaces the dead WebView with a new one from createWebView and loads playerUrl; index 0
     * puts it back beneath the loading and error panels, and the old page history is not carried
     * over.
     */
    private void recoverWebViewAfterRendererCrash() {
        logPerf("RENDERER_GONE", "recover=true");
        if (webView != null) {
            root.removeView(webView);
            webView.destroy();
        }
        // The crashed view never answers a back press that is still pending.
        backDispatchPending = false;
        webView = createWebView();
        root.addView(webView, 0, fullScreenLayoutParams());
        showError(false);
        showLoading(true);
        webView.loadUrl(playerUrl);
    }

    /**
     * Reports the active WebView provider package and version for the launch log; the lookup API
     * exists only from O, so earlier releases get "legacy".
     */
    private String currentWebViewVersion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return "legacy";
        try {
            final PackageInfo p = WebView.getCurrentWebViewPackage();
            return p == null ? "unknown" : p.packageName + "/" + p.versionName;
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Logs under EVT_PERF with milliseconds since class initialisation, e.g. PAGE_LOAD_STARTED at
     * 1500 ms logs "PAGE_LOAD_STARTED elapsedMs=1500"; a null or empty detail adds nothing after
     * the number.
     */
    static void logPerf(String name, String detail) {
        long elapsed = SystemClock.elapsedRealtime() - APP_STARTED_AT;
        Log.i("EVT_PERF", name + " elapsedMs=" + elapsed + (detail == null || detail.isEmpty() ? "" : " " + detail));
    }

    /**
     * Back closes things in order: an open native player (telling the page it closed), then a
     * fullscreen custom view, and only then asks the page. The page's answer arrives JSON-encoded,
     * so a handled press equals the quoted string "handled"; any other result, null included,
     * falls back to WebView history or sending the task to the back.
     */
    private void handleBack() {
        if (nativePlayer != null || nativePlayerView != null) {
            closeNativePlayer(true);
            return;
        }

        if (customVideoView != null) {
            hideCustomVideoView();
            return;
        }

        // Ignores further presses until the page has answered the previous one.
        if (backDispatchPending) return;
        backDispatchPending = true;
        String script =
            "(function(){try{return window.EasyVoiceTVAndroidBack!==undefined&&window.EasyVoiceTVAndroidBack()?'handled':'native';}catch(e){return 'native';}})()";
        webView.evaluateJavascript(script, result -> {
            backDispatchPending = false;
            Log.d(LOG_TAG, "Webplayer back result: " + result);
            if (!"\"handled\"".equals(result)) handleNativeBack();
        });
    }

    private void handleNativeBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // With no history left the activity is moved to the background rather than finished.
            moveTaskToBack(true);
        }
    }

    /**
     * Sticky immersive mode hides the status and navigation bars and lets them reappear only
     * briefly after a swipe.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    /**
     * One custom view at a time: a second request is refused by calling its callback at once. The
     * view is added above all other children and the WebView stays hidden until
     * hideCustomVideoView.
     */
    private void showCustomVideoView(View view, WebChromeClient.CustomViewCallback callback) {
        if (customVideoView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customVideoView = view;
        customViewCallback = callback;
        root.addView(customVideoView, fullScreenLayoutParams());
        webView.setVisibility(View.GONE);
        hideSystemUi();
    }

    /**
     * The callback runs after the WebView is visible again and is then cleared, so it is called at
     * most once per view.
     */
    private void hideCustomVideoView() {
        if (customVideoView == null) return;
        root.removeView(customVideoView);
        customVideoView = null;
        webView.setVisibility(View.VISIBLE);
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
        hideSystemUi();
    }

    /**
     * Each step checks for null, so with nothing open it only restores WebView visibility and
     * focus and reapplies immersive mode. The progress loop is removed first so it cannot read a
     * released player. Only handleBack passes notify as true; the other callers close without a
     * closed event.
     */
    private void closeNativePlayer(boolean notify) {
        nativePlayerHandler.removeCallbacks(nativePlayerProgress);
        if (nativePlayerView != null) {
            nativePlayerView.setPlayer(null);
            if (root != null) root.removeView(nativePlayerView);
            nativePlayerView = null;
        }
        if (nativePlayer != null) {
            nativePlayer.release();
            nativePlayer = null;
        }
        // Reset so onResume does not restart a player opened later.
        nativePlayerWasPlaying = false;
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
            webView.requestFocus();
        }
        hideSystemUi();
        if (notify) dispatchNativePlayerEvent("closed", new JSONObject());
    }

    /**
     * Position, duration and buffered time in seconds, or an empty object when no player is open;
     * listener events use it as their payload.
     */
    final JSONObject nativeTimingDetail() {
        JSONObject detail = new JSONObject();
        if (nativePlayer != null) {
            putJson(detail, "position", nativePlayer.getCurrentPosition() / 1000.0);
            putJson(detail, "duration", nativePlayer.getDuration() > 0 ? nativePlayer.getDuration() / 1000.0 : 0);
            putJson(detail, "buffered", nativePlayer.getBufferedPosition() / 1000.0);
        }
        return detail;
    }

    private void dispatchNativePlayerError(String message) {
        JSONObject payload = new JSONObject();
        putJson(payload, "message", message);
        dispatchNativePlayerEvent("error", payload);
    }

    /**
     * Adds type and the current stream token to the payload, changing it in place, then calls the
     * page's event handler with the JSON text as a quoted string literal, so the page receives a
     * string, not an object. Posting to the view's queue lets listener or bridge code call this
     * while the script always runs on the UI thread after the current work.
     */
    final void dispatchNativePlayerEvent(String event, JSONObject payload) {
        WebView target = webView;
        if (target == null) return;
        putJson(payload, "type", event);
        putJson(payload, "streamToken", nativePlayerStreamToken);
        final String script = "window.EasyVoiceNativePlayerEvent&&window.EasyVoiceNativePlayerEvent("
            + JSONObject.quote(payload.toString()) + ")";
        target.post(() -> target.evaluateJavascript(script, null));
    }

    static void putJson(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (Exception e) {
            // JSONObject.put only fails for invalid numeric values and cannot happen here.
        }
    }

    private boolean isChannelStepKey(int key) {
        return key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN || key == KeyEvent.KEYCODE_MEDIA_NEXT || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    }

    /**
     * getString throws JSONException when url is missing, before any state changes, so an open
     * player stays open in that case. Otherwise it tears down the current player, stores the new
     * token, builds an ExoPlayer with a listener, puts its view on top, hides the WebView and
     * starts playback and the progress loop.
     */
    private void openNativePlayer(final JSONObject request) throws JSONException {
        final String url = request.getString("url");
        // A new request replaces an open player without a "closed" event.
        closeNativePlayer(false);
        nativePlayerStreamToken = request.optLong("streamToken");
        nativePlayerFirstFrame = false;
        nativePlayer = new ExoPlayer.Builder(this).build();
        nativePlayer.addListener(new NativePlayerListener(this));
        nativePlayerView = new PlayerView(this);
        nativePlayerView.setPlayer(nativePlayer);
        root.addView(nativePlayerView, fullScreenLayoutParams());
        webView.setVisibility(View.GONE);
        // Focus moves to the player view so D-pad keys reach its controls.
        nativePlayerView.requestFocus();
        nativePlayer.setMediaItem(MediaItem.fromUri(url));
        nativePlayer.prepare();
        nativePlayer.play();
        nativePlayerHandler.post(nativePlayerProgress);
    }

    /**
     * play parses the request on the UI thread; invalid JSON or a missing url is logged and
     * reported to the page as an error event. stop closes the player without a closed event.
     */
    private final class NativePlayerBridge {
        @JavascriptInterface public boolean isAvailable() { return true; }
        @JavascriptInterface public void play(final String requestJson) {
            runOnUiThread(() -> {
                try {
                    openNativePlayer(new JSONObject(requestJson));
                } catch (Exception error) {
                    Log.e(LOG_TAG, "Invalid native player request", error);
                    dispatchNativePlayerError("De stream kon niet worden geopend.");
                }
            });
        }
        @JavascriptInterface public void stop() { runOnUiThread(() -> closeNativePlayer(false)); }
    }

    private final class ShellWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            logPerf("PAGE_LOAD_STARTED", "");
            showError(false);
            showLoading(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Second half of refreshWebplayerAssets: the blank page that replaced the old one
            // triggers the queued cache-busted reload, once.
            if ((url == null || url.isEmpty() || "about:blank".equals(url)) && pendingReloadUrl != null) {
                final String loadUrl = pendingReloadUrl;
                pendingReloadUrl = null;
                view.loadUrl(loadUrl);
                return;
            }

            final Uri loaded = Uri.parse(url);
            // Nothing more is done for the refresh page itself, so the loading panel stays up.
            if ("refresh.html".equals(loaded.getLastPathSegment())) return;

            // A URL with updated but without shell is replaced by playerUrl, which restores the
            // shell query parameters.
            if (loaded.getQueryParameter("updated") != null && loaded.getQueryParameter("shell") == null) {
                showLoading(true);
                view.loadUrl(playerUrl);
                return;
            }

            // While an update is pending, a finished page starts the asset refresh instead of
            // revealing the page.
            if (appUpdatePending) {
                showLoading(true);
                refreshWebplayerAssets(view);
                return;
            }

            showLoading(false);
            hideSystemUi();
            logPerf("PAGE_LOAD_FINISHED", "");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Load http(s) routes inside the WebView and block every other scheme.
            final String scheme = request.getUrl().getScheme();
            return scheme == null || (!scheme.equals("http") && !scheme.equals("https"));
        }

        /**
         * Only main-frame failures show the error panel; subresource errors leave the page as it
         * is.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                showLoading(false);
                showError(true);
            }
        }

        /**
         * This older overload gives no request to inspect, so every call shows the error panel.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showLoading(false);
            showError(true);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request.isForMainFrame()) {
                showLoading(false);
                showError(true);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            logPerf("RENDERER_GONE", "crashed=" + detail.didCrash() + " priority=" + detail.rendererPriorityAtExit());
            runOnUiThread(MainActivity.this::recoverWebViewAfterRendererCrash);
            return true;
        }
    }

    private final class ShellWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Hides the spinner at 90% progress instead of waiting for onPageFinished.
            if (newProgress >= 90) showLoading(false);
        }


        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            final String text = message.message();
            // Lines starting with "EVT_PERF " (9 characters) are logged under EVT_PERF_WEB without
            // that prefix and not passed on to the default handling.
            if (text != null && text.startsWith("EVT_PERF ")) {
                Log.i("EVT_PERF_WEB", text.substring(9));
                return true;
            }
            return super.onConsoleMessage(message);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            showCustomVideoView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            hideCustomVideoView();
        }
    }
}
