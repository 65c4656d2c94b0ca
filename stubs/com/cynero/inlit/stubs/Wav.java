/*
 * Stands in for the platform's media decoder, which this machine lacks: reads a song given as a
 * PCM WAV file (8 or 16 bit) - its format and length from the RIFF header, its title and artist
 * from a LIST/INFO chunk (INAM, IART) when it has one, and its samples at a position. The media
 * library, player and visualizer stand-ins all read songs through it.
 */
package com.cynero.inlit.stubs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public final class Wav {
    public final File file;
    public final int rate;
    /** From the INFO chunk; null when the file has none. */
    public final String title, artist;
    private final int channels, bits;
    private final long dataOffset, dataSize;

    private Wav(File file, int rate, int channels, int bits, long dataOffset, long dataSize,
            String title, String artist) {
        this.file = file;
        this.rate = rate;
        this.channels = channels;
        this.bits = bits;
        this.dataOffset = dataOffset;
        this.dataSize = dataSize;
        this.title = title;
        this.artist = artist;
    }

    /** The song in that file, or null when it is not a PCM WAV file. */
    public static Wav read(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (in.length() < 12 || !tag(in).equals("RIFF") || in.skipBytes(4) != 4 || !tag(in).equals("WAVE"))
                return null;
            int format = 0, channels = 0, rate = 0, bits = 0;
            long offset = -1, size = 0;
            String title = null, artist = null;
            while (in.getFilePointer() + 8 <= in.length()) {
                String id = tag(in);
                long length = le(in, 4);
                long next = in.getFilePointer() + length + (length & 1);
                if (id.equals("fmt ")) {
                    format = (int) le(in, 2);
                    channels = (int) le(in, 2);
                    rate = (int) le(in, 4);
                    in.skipBytes(6);
                    bits = (int) le(in, 2);
                } else if (id.equals("data")) {
                    offset = in.getFilePointer();
                    size = Math.min(length, in.length() - offset);
                } else if (id.equals("LIST") && length >= 4 && tag(in).equals("INFO")) {
                    while (in.getFilePointer() + 8 <= next) {
                        String field = tag(in);
                        int n = (int) le(in, 4);
                        byte[] text = new byte[n];
                        in.readFully(text);
                        in.skipBytes(n & 1);
                        String value = new String(text, StandardCharsets.UTF_8).replaceAll("\0+$", "");
                        if (field.equals("INAM")) title = value;
                        else if (field.equals("IART")) artist = value;
                    }
                }
                in.seek(next);
            }
            if (format != 1 || offset < 0 || channels < 1 || rate < 1 || (bits != 8 && bits != 16))
                return null;
            return new Wav(file, rate, channels, bits, offset, size, title, artist);
        } catch (IOException e) {
            return null;
        }
    }

    public int durationMs() {
        return (int) (dataSize / frameBytes() * 1000 / rate);
    }

    /** n samples from ms on, channels mixed, in [-1, 1]; silence past the end. */
    public float[] samples(int ms, int n) throws IOException {
        int frame = frameBytes();
        long first = (long) ms * rate / 1000;
        int count = (int) Math.max(0, Math.min(n, dataSize / frame - first));
        byte[] raw = new byte[count * frame];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(dataOffset + first * frame);
            in.readFully(raw);
        }
        float[] out = new float[n];
        for (int i = 0; i < count; i++) {
            float sum = 0;
            for (int c = 0; c < channels; c++) {
                int at = i * frame + c * bits / 8;
                sum += bits == 8 ? ((raw[at] & 0xff) - 128) / 128f
                        : (short) ((raw[at] & 0xff) | (raw[at + 1] << 8)) / 32768f;
            }
            out[i] = sum / channels;
        }
        return out;
    }

    private int frameBytes() {
        return channels * bits / 8;
    }

    private static String tag(RandomAccessFile in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, StandardCharsets.US_ASCII);
    }

    private static long le(RandomAccessFile in, int bytes) throws IOException {
        long value = 0;
        for (int i = 0; i < bytes; i++) value |= (long) in.readUnsignedByte() << (8 * i);
        return value;
    }
}
