/*
 * Stand-in for the phone's microphone, which this machine lacks. It plays the device side of
 * Robolectric's AudioRecord shadow: every AudioRecord the app opens hears the sound file named by
 * the system property inlit.microphone.wav (a 16-bit PCM WAV, first channel used) at the time the
 * AudioRecord is created, resampled to the recorder's rate, looped at its end, and delivered in
 * real time (a blocking read takes as long as the samples it returns last). Unset, it hears
 * silence.
 */
package com.cynero.inlit.stubs;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class Microphone {
    /** System property: path of the WAV file the microphone hears. */
    public static final String SETTING = "inlit.microphone.wav";

    /** Connects the microphone to AudioRecord; the file is opened for each new AudioRecord. */
    public static void install() {
        ShadowAudioRecord.setSourceProvider(record -> {
            String path = System.getProperty(SETTING);
            if (path == null) return new Source(record, new short[1], record.getSampleRate());
            try {
                Object[] wav = parse(new File(path));
                return new Source(record, (short[]) wav[1], (int) wav[0]);
            } catch (IOException e) {
                throw new IllegalStateException("microphone cannot read " + path, e);
            }
        });
    }

    /** Reads the RIFF chunks: returns {sampleRate, first-channel samples}. */
    private static Object[] parse(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!"RIFF".equals(new String(id))) throw new IOException("not RIFF");
            le32(in);
            in.readFully(id);
            if (!"WAVE".equals(new String(id))) throw new IOException("not WAVE");
            int channels = 0, rate = 0, bits = 0;
            while (true) {
                in.readFully(id);
                int size = le32(in);
                String chunk = new String(id);
                if (chunk.equals("fmt ")) {
                    int format = le16(in);
                    channels = le16(in);
                    rate = le32(in);
                    le32(in);
                    le16(in);
                    bits = le16(in);
                    in.skipBytes(size - 16 + (size & 1));
                    if (format != 1 || bits != 16) throw new IOException("not 16-bit PCM");
                } else if (chunk.equals("data")) {
                    if (channels == 0) throw new IOException("data before fmt");
                    int frames = size / (2 * channels);
                    short[] samples = new short[Math.max(frames, 1)];
                    for (int i = 0; i < frames; i++) {
                        samples[i] = (short) le16(in);
                        in.skipBytes(2 * (channels - 1));
                    }
                    return new Object[] {rate, samples};
                } else {
                    in.skipBytes(size + (size & 1));
                }
            }
        }
    }

    private static int le16(DataInputStream in) throws IOException {
        return Short.reverseBytes(in.readShort()) & 0xFFFF;
    }

    private static int le32(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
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
