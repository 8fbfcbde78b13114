package it.welbenix.qrcodereader.beeper;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Sounds a short beep when a code has been read.
 */
public class BeepManager {
    private static final int BEEP_DURATION_MS = 150;
    private final Activity mActivity;

    public BeepManager(Activity activity) {
        mActivity = activity;
        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void beep() {
        try {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
        } catch (RuntimeException ignored) {
            // no audio output: the read goes on silently
        }
    }
}
