/*
 * Forwards ExoPlayer state changes of the native player to the web page as events through the
 * owning MainActivity, and writes back the playing and first-frame flags that MainActivity keeps.
 */
package nl.briberio.webshell;

import android.util.Log;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import org.json.JSONObject;

class NativePlayerListener implements Player.Listener {
    final MainActivity owner;

    NativePlayerListener(MainActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // The idle state sends nothing; buffering sends an empty payload, ready and ended carry
        // timing.
        if (state == Player.STATE_BUFFERING) {
            owner.dispatchNativePlayerEvent("buffering", new JSONObject());
        } else if (state == Player.STATE_READY) {
            owner.dispatchNativePlayerEvent("ready", owner.nativeTimingDetail());
        } else if (state == Player.STATE_ENDED) {
            owner.dispatchNativePlayerEvent("ended", owner.nativeTimingDetail());
        }
    }

    @Override public void onIsPlayingChanged(boolean playing) {
        // Kept in step so onResume knows whether to resume; onPause overwrites it after pausing.
        owner.nativePlayerWasPlaying = playing;
        owner.dispatchNativePlayerEvent(playing ? "playing" : "paused", owner.nativeTimingDetail());
    }

    @Override public void onRenderedFirstFrame() {
        // openNativePlayer resets the flag, so first_frame goes out once per opened stream.
        if (owner.nativePlayerFirstFrame) return;
        owner.nativePlayerFirstFrame = true;
        owner.dispatchNativePlayerEvent("first_frame", owner.nativeTimingDetail());
        MainActivity.logPerf("NATIVE_FIRST_FRAME", "token=" + owner.nativePlayerStreamToken);
    }

    @Override public void onPlayerError(PlaybackException error) {
        JSONObject payload = owner.nativeTimingDetail();
        // Falls back to a fixed message when the exception has none; errorCode is the
        // PlaybackException code.
        MainActivity.putJson(payload, "message", error.getMessage() == null ? "De stream kon niet worden afgespeeld." : error.getMessage());
        MainActivity.putJson(payload, "errorCode", error.errorCode);
        owner.dispatchNativePlayerEvent("error", payload);
        Log.e(MainActivity.LOG_TAG, "Native H96 player error", error);
    }
}
