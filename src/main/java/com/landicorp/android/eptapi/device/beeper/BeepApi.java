/*
 * Plays a tone for a given time by calling AudioBeeper.play in a loop on a new thread, while a
 * Timer task clears isPlaySound and stops the audio after millis. A later beep or distory takes
 * over the shared flag and timer.
 */
package com.landicorp.android.eptapi.device.beeper;

import java.util.Timer;
import java.util.TimerTask;

public class BeepApi {
    AudioBeeper audio = new AudioBeeper();
    volatile boolean isPlaySound;
    private volatile Thread thread;
    private Timer timer;
    private TimerTask task;

    /**
     * millis of 0 stops the current tone and returns. Otherwise a new thread calls play repeatedly
     * until the timer task clears isPlaySound after millis, or a later beep replaces it.
     */
    public void beep(final int frequency, final long millis) {
        if (0 == millis) {
            this.isPlaySound = false;
            this.audio.stop();
            return;
        }
        this.audio.start(frequency);
        this.thread = new Thread(new Runnable() {
            public void run() {
                // Checking for the current thread lets a newer beep make the old loop exit,
                // because that beep replaces the thread field.
                while (BeepApi.this.isPlaySound && BeepApi.this.thread == Thread.currentThread()) {
                    BeepApi.this.audio.play();
                }
            }
        });
        // The old timer and task are cancelled, so an earlier schedule cannot stop the new tone
        // early.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
        this.timer = new Timer();
        this.task = new TimerTask() {
            public void run() {
                BeepApi.this.isPlaySound = false;
                BeepApi.this.audio.stop();
            }
        };
        // The flag is set before the thread starts, so the loop does not exit on its first check.
        this.isPlaySound = true;
        this.thread.start();
        this.timer.schedule(this.task, millis);
    }

    public void beep(long millis) {
        // 720 is the frequency used when none is given.
        beep(720, millis);
    }

    public void distory() {
        this.isPlaySound = false;
        this.audio.stop();
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }
}
