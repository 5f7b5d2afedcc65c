/*
 * Speaks one utterance at a time while asking other audio to duck. speak requests transient
 * may-duck focus, or reuses focus already held, then posts the utterance 180 ms later and a 30 s
 * deadline on the main handler. Each request gets a fresh id stored in current. Completion
 * callbacks, the deadline and focus loss all compare against that id, so callbacks left over from
 * an earlier utterance are ignored. done and stop both cancel the posted runnables and abandon
 * focus; stop also halts the engine. speak, done and stop run their work through onMain.
 */
package com.dalvavo.runcoach;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

final class DuckingSpeech {
    private final AudioManager audio;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final TextToSpeech tts;
    private AudioFocusRequest request;
    /**
     * The posted runnables are kept so cancelTimers can remove them before they fire.
     */
    private Runnable pendingStart;
    private Runnable deadline;
    /**
     * Id of the active utterance, or empty when idle; generated ids always begin with "duck-", so
     * they never equal the idle value.
     */
    private String current = "";
    /**
     * Lets speak skip a second focus request and makes release abandon focus only once.
     */
    private boolean focused = false;
    private int sequence = 0;
    /**
     * Every negative focus change, including transient and can-duck losses, ends speech and gives
     * up focus.
     */
    private final AudioManager.OnAudioFocusChangeListener listener = change -> {
        if (change < 0) stop();
    };

    DuckingSpeech(Context context, TextToSpeech tts) {
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.tts = tts;
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        tts.setAudioAttributes(attrs);
        // On O and later the request is built once, with the listener delivered on the main
        // handler; older versions pass the listener at request time instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attrs).setOnAudioFocusChangeListener(listener, main).build();
        }
        // Every terminal callback funnels into done, which filters by id.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { done(id); }
            @Override public void onError(String id) { done(id); }
            @Override public void onError(String id, int code) { done(id); }
            @Override public void onStop(String id, boolean interrupted) { done(id); }
        });
    }

    void speak(String text) {
        onMain(() -> {
            // Pre-increment, so the first id is "duck-1".
            String callbackId = "duck-" + (++sequence);
            current = callbackId;
            // current is claimed before tts.stop, so the onStop for the interrupted utterance
            // carries an old id and done ignores it; focus stays held across the switch.
            cancelTimers();
            tts.stop();
            int result = focused
                    ? AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? audio.requestAudioFocus(request)
                    : audio.requestAudioFocus(listener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK));
            // On refusal the id is cleared and nothing is scheduled.
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                current = "";
                return;
            }
            focused = true;
            // The id check drops the start if another speak or a stop ran during the 180 ms wait.
            pendingStart = () -> {
                if (!current.equals(callbackId)) return;
                // QUEUE_FLUSH replaces anything queued; a synchronous ERROR result is sent to done
                // so focus is still released.
                if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, callbackId) == TextToSpeech.ERROR) {
                    done(callbackId);
                }
            };
            // Focus is released after 30 s even if no completion callback ever arrives for this
            // id.
            deadline = () -> {
                if (current.equals(callbackId)) stop();
            };
            main.postDelayed(pendingStart, 180);
            main.postDelayed(deadline, 30000);
        });
    }

    private void done(String id) {
        onMain(() -> {
            if (!current.equals(id)) return;
            current = "";
            cancelTimers();
            release();
        });
    }

    private void cancelTimers() {
        if (pendingStart != null) main.removeCallbacks(pendingStart);
        if (deadline != null) main.removeCallbacks(deadline);
        pendingStart = null;
        deadline = null;
    }

    private void release() {
        if (!focused) return;
        focused = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audio.abandonAudioFocusRequest(request);
        } else {
            audio.abandonAudioFocus(listener);
        }
    }

    /**
     * Runs inline on the main thread, so a caller there sees the state change before the call
     * returns; other threads post the work.
     */
    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    void stop() {
        onMain(() -> {
            current = "";
            cancelTimers();
            tts.stop();
            release();
        });
    }
}
