package com.nokia.mid.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.control.ToneControl;

/**
 * Replacement for the Nokia UI API's Sound (no registry serves that API). FORMAT_TONE data is read
 * as an MMAPI tone sequence (ToneControl's byte form: VERSION, TEMPO, RESOLUTION, then notes and
 * SILENCE, each followed by its duration), and the notes are played through Manager.playTone on a
 * thread of its own, which stop() ends.
 */
public class Sound implements Runnable {
    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private Thread player;
    private int loops;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /** Plays the sequence loops times; 0 plays it until stop(). */
    public synchronized void play(int loops) {
        stop();
        this.loops = loops;
        player = new Thread(this);
        player.start();
    }

    public synchronized void stop() {
        if (player != null) {
            player.interrupt();
            player = null;
        }
    }

    public void run() {
        Thread self = Thread.currentThread();
        try {
            for (int done = 0; loops == 0 || done < loops; done++) {
                playSequence(self);
            }
        } catch (InterruptedException stopped) {
        }
    }

    private void playSequence(Thread self) throws InterruptedException {
        int tempo = 30;
        int resolution = 64;
        for (int i = 0; i + 1 < data.length; i += 2) {
            if (player != self) {
                throw new InterruptedException();
            }
            byte event = data[i];
            int value = data[i + 1];
            if (event == ToneControl.TEMPO) {
                tempo = value;
            } else if (event == ToneControl.RESOLUTION) {
                resolution = value;
            } else if (event >= ToneControl.SILENCE) {
                // A duration is counted in 1/resolution of a whole note of 4 beats, at tempo * 4 beats a minute.
                int ms = value * 60000 / (tempo * resolution);
                if (event != ToneControl.SILENCE) {
                    try {
                        Manager.playTone(event, ms, 100);
                    } catch (Exception noAudio) {
                    }
                }
                Thread.sleep(ms);
            }
        }
    }
}
