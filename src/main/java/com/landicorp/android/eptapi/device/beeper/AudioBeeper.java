/*
 * start must come before play; play does nothing when no track exists, and each call queues one
 * more buffer of tone, so steady sound needs repeated play calls.
 */
package com.landicorp.android.eptapi.device.beeper;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * A sine tone on an AudioTrack: start builds the PCM of a whole number of periods (about 100 ms)
 * and starts the track, each play writes that PCM once, stop ends the tone.
 */
public class AudioBeeper {
    private static final int SAMPLE_RATE = 44100;
    private volatile AudioTrack track;
    private short[] pcm;

    public synchronized void start(int frequency) {
        stop();
        // Rounding keeps a whole number of periods in the buffer so consecutive writes join
        // without a phase jump: 1000 Hz gives 100 periods in 4410 samples, 440 Hz gives 44 in
        // 4410, and 5 Hz gives 1 in 8820 (200 ms).
        int periods = Math.max(1, Math.round(frequency / 10f));
        pcm = new short[Math.round(periods * (float) SAMPLE_RATE / frequency)];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (Math.sin(2 * Math.PI * i * periods / pcm.length) * Short.MAX_VALUE);
        }
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, pcm.length * 2, AudioTrack.MODE_STREAM);
        track.play();
    }

    public void play() {
        AudioTrack current = track;
        if (current != null) {
            current.write(pcm, 0, pcm.length);
        }
    }

    public synchronized void stop() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }
}
