/*
 * Stand-in for the phone's microphone, which this machine lacks. It plays the device side of
 * Robolectric's AudioRecord shadow: every AudioRecord the app opens hears the sound file named by
 * the system property inlit.microphone.wav (a PCM WAV read through Wav, channels mixed) when the
 * AudioRecord is created, resampled to the recorder's rate, looped at its end, and delivered in
 * real time (a blocking read takes as long as the samples it returns last). Unset, it hears
 * silence.
 */
package com.cynero.inlit.stubs;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;

public class Microphone {
    /** System property: path of the WAV file the microphone hears. */
    public static final String SETTING = "inlit.microphone.wav";

    /** Connects the microphone to AudioRecord; the file is opened for each new AudioRecord. */
    public static void install() {
        ShadowAudioRecord.setSourceProvider(record -> {
            String path = System.getProperty(SETTING);
            if (path == null) return new Source(record, new short[1], record.getSampleRate());
            Wav wav = Wav.read(new File(path));
            if (wav == null) throw new IllegalStateException("microphone cannot read " + path);
            try {
                float[] sound = wav.samples(0, (int) ((long) wav.durationMs() * wav.rate / 1000));
                short[] samples = new short[Math.max(sound.length, 1)];
                for (int i = 0; i < sound.length; i++)
                    samples[i] = (short) Math.max(-32768, Math.min(32767, Math.round(sound[i] * 32768)));
                return new Source(record, samples, wav.rate);
            } catch (IOException e) {
                throw new IllegalStateException("microphone cannot read " + path, e);
            }
        });
    }

    /** One AudioRecord's view of the sound: a looping, real-time stream at the recorder's rate. */
    private static class Source implements ShadowAudioRecord.AudioRecordSource {
        private final AudioRecord record;
        private final short[] samples;
        private final int fileRate;
        private long delivered; // samples handed out, at the recorder's rate
        private long startNanos = -1;

        Source(AudioRecord record, short[] samples, int fileRate) {
            this.record = record;
            this.samples = samples;
            this.fileRate = fileRate;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            int rate = record.getSampleRate();
            for (int i = 0; i < size; i++) {
                long at = (delivered + i) * fileRate / rate; // nearest earlier sample of the file
                data[offset + i] = samples[(int) (at % samples.length)];
            }
            delivered += size;
            if (startNanos < 0) startNanos = System.nanoTime();
            if (isBlocking) {
                long due = startNanos + delivered * 1_000_000_000L / rate;
                long wait = due - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            return size;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            short[] s = new short[size / 2];
            int n = readInShortArray(s, 0, s.length, isBlocking);
            for (int i = 0; i < n; i++) {
                data[offset + 2 * i] = (byte) s[i];
                data[offset + 2 * i + 1] = (byte) (s[i] >> 8);
            }
            return 2 * n;
        }
    }
}
