/*
 * Tests the native player as the page drives it. page() looks up the object added to the recording
 * WebView under "EasyVoiceNativePlayer" and calls its methods by reflection, and events() turns
 * the scripts the activity evaluated back into the JSON events the page would receive. Media are
 * silent WAV files from wav, played by a real ExoPlayer. runUntil idles the playback looper and
 * the main looper in small steps until a condition holds. launch runs before each test to give a
 * fresh activity, and the TemporaryFolder rule removes the files afterwards.
 */
package nl.briberio.webshell;

import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The native player as the page drives it through the bridge, with real ExoPlayer playing a WAV file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class NativePlayerTest {
    /**
     * Each event reaches the page as this prefix, one JSON string argument and a closing
     * parenthesis.
     */
    private static final String EVENT = "window.EasyVoiceNativePlayerEvent&&window.EasyVoiceNativePlayerEvent(";

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Calls the bridge that the page sees under its name, as the page's script would. */
    private Object page(String method, Object... args) throws Exception {
        Object bridge = MainActivityTest.page(activity).getJavascriptInterface("EasyVoiceNativePlayer");
        // The first declared method with that name is invoked, so overloads are not told apart; a
        // name that is not found fails the test.
        for (Method candidate : bridge.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method)) {
                // Lets the call go through even when the bridge class is not public to this
                // package.
                candidate.setAccessible(true);
                return candidate.invoke(bridge, args);
            }
        }
        throw new AssertionError("no " + method + " on the bridge");
    }

    private String request(File media, long streamToken) throws Exception {
        // The play request: a file URI for the media and the token that every event for it must
        // carry.
        return new JSONObject().put("url", Uri.fromFile(media).toString()).put("streamToken", streamToken).toString();
    }

    /** A silent mono 16-bit PCM WAV file of the given length. */
    private File wav(String name, double seconds) throws Exception {
        // At 8000 samples a second, mono and 16-bit, each second takes 16000 bytes; 0.5 s gives a
        // size of 8000 and a file of 8044 bytes.
        int rate = 8000, size = (int) (rate * seconds) * 2;
        ByteBuffer data = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // Builds a 44-byte RIFF header: chunk size 36 + size; a 16-byte fmt chunk with format 1
        // (PCM), one channel, byte rate rate * 2, block align 2 and 16 bits; then the data chunk.
        // The data bytes stay zero from allocate.
        data.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        File file = folder.newFile(name);
        Files.write(file.toPath(), data.array());
        return file;
    }

    private PlayerView playerView() {
        // Searches every child because the player view has no fixed index; null means no player is
        // shown.
        for (int i = 0; i < MainActivityTest.root(activity).getChildCount(); i++) {
            View child = MainActivityTest.root(activity).getChildAt(i);
            if (child instanceof PlayerView) return (PlayerView) child;
        }
        return null;
    }

    /** The events that the page's hook was handed, in order. */
    private List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (String script : MainActivityTest.page(activity).scripts) {
            if (!script.startsWith(EVENT)) continue;
            // Drops the prefix and the final ")" to leave a quoted JSON string; wrapping it in
            // brackets lets JSONArray unquote it before it is parsed as an object.
            String quoted = script.substring(EVENT.length(), script.length() - 1);
            events.add(new JSONObject(new JSONArray("[" + quoted + "]").getString(0)));
        }
        return events;
    }

    private List<String> types() throws Exception {
        return events().stream().map(event -> event.optString("type")).collect(Collectors.toList());
    }

    /** Runs the playback and main loopers in small steps until done, as the app's threads would. */
    private void runUntil(Callable<Boolean> done) throws Exception {
        // Sets a 10-second wall-clock limit; the failure message lists the event types seen so
        // far.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.call()) {
            assertTrue("not done, events " + types(), System.currentTimeMillis() < deadline);
            // The playback looper is reachable only while a PlayerView holds the player, so it is
            // idled only then.
            if (playerView() != null) shadowOf(((ExoPlayer) playerView().getPlayer()).getPlaybackLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void aPlayRequestShowsThePlayerAndSendsItsEventsWithTheToken() throws Exception {
        assertEquals(true, page("isAvailable"));
        // Playing hides the WebView at index 0 and moves focus to the player view.
        page("play", request(wav("tone.wav", 0.5), 7));
        assertEquals(View.GONE, MainActivityTest.root(activity).getChildAt(0).getVisibility());
        assertTrue(playerView().hasFocus());
        runUntil(() -> types().contains("ended"));
        List<String> types = types();
        assertTrue(types.toString(), types.containsAll(List.of("progress", "buffering", "ready", "playing")));
        // The test requires ready before playing, and every event, progress included, must carry
        // the request's token 7.
        assertTrue(types.toString(), types.indexOf("ready") < types.indexOf("playing"));
        for (JSONObject event : events()) assertEquals(event.toString(), 7, event.getLong("streamToken"));
    }

    @Test
    public void aStreamPausedWithTheActivityResumes() throws Exception {
        page("play", request(wav("long.wav", 5), 1));
        Player player = playerView().getPlayer();
        runUntil(player::isPlaying);
        // Pausing the activity clears playWhenReady and resuming sets it again.
        controller.pause();
        assertFalse(player.getPlayWhenReady());
        controller.resume();
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void badRequestsAndFailedStreamsSendTheirErrors() throws Exception {
        // Text that is not JSON and a request without a url each yield one error with the same
        // message, and no player is shown.
        page("play", "not json");
        page("play", "{\"streamToken\": 3}");
        // Idles the main looper so that whatever the two calls posted has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(playerView());
        assertEquals(List.of("error", "error"), types());
        for (JSONObject event : events()) assertEquals("De stream kon niet worden geopend.", event.getString("message"));

        // A missing file fails as an error event that carries errorCode, the token 4 and a
        // message.
        page("play", request(new File(folder.getRoot(), "missing.wav"), 4));
        // Progress events go on after the error, so it need not be the last one.
        runUntil(() -> events().stream().anyMatch(event -> event.has("errorCode")));
        JSONObject error = events().stream().filter(event -> event.has("errorCode")).findFirst().get();
        assertEquals("error", error.getString("type"));
        assertEquals(4, error.getLong("streamToken"));
        assertTrue(error.has("message"));
    }

    @Test
    public void aNewRequestReplacesThePlayerAndStopOrBackClosesIt() throws Exception {
        File media = wav("tone.wav", 0.5);
        page("play", request(media, 1));
        // A second play while the first is shown replaces it: four children means one player view,
        // not two.
        page("play", request(media, 2));
        assertEquals(4, MainActivityTest.root(activity).getChildCount());
        // stop removes the player without sending "closed".
        page("stop");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(playerView());
        assertFalse(types().contains("closed"));

        page("play", request(media, 3));
        // Taken just before back, so the check below counts only the focus request made when the
        // player closes.
        int focusRequests = MainActivityTest.page(activity).focusRequests;
        // Back while the player is shown closes it, sends exactly one "closed" event and shows the
        // WebView again.
        MainActivityTest.press(activity, KeyEvent.KEYCODE_BACK);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(playerView());
        assertEquals(1, types().stream().filter("closed"::equals).count());
        WebView webView = (WebView) MainActivityTest.root(activity).getChildAt(0);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(focusRequests + 1, MainActivityTest.page(activity).focusRequests);
    }
}
