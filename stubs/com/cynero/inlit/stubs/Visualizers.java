/*
 * Stands in for the audio framework's visualizer effect (android.media.audiofx.Visualizer), whose
 * natives Robolectric leaves out (getCaptureSizeRange() gives null there). It answers with the
 * values of Android's effect (capture sizes 128..1024 bytes, maximum rate 20000 mHz) and computes
 * each capture from what the player of the visualizer's audio session is playing: the song's
 * samples at the player's current position, as 8-bit unsigned waveform and as FFT in Visualizer's
 * layout (fft[0] DC, fft[1] the n/2 bin, then real/imaginary pairs; a full-scale sine gives about
 * 128 in its bin); silence when that player is not playing. capture() delivers one periodic capture,
 * which the framework does only while the visualizer is enabled.
 * Use with @Config(shadows = Visualizers.class).
 */
package com.cynero.inlit.stubs;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVisualizer;

import java.io.IOException;

@Implements(Visualizer.class)
public class Visualizers extends ShadowVisualizer {
    private int session;

    /** The framework's periodic capture: one capture to the listener of an enabled visualizer. */
    public static void capture(Visualizer visualizer) {
        if (visualizer.getEnabled()) ((Visualizers) Shadow.extract(visualizer)).triggerDataCapture();
    }

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[] {128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }

    @Implementation(minSdk = Build.VERSION_CODES.S)
    protected int native_setup(Object self, int audioSession, int[] id, Parcel attribution) {
        session = audioSession;
        setSource(new VisualizerSource() {
            @Override
            public int getSamplingRate() {
                MediaPlayer player = MediaPlayers.ofSession(session);
                Wav song = player == null ? null : MediaPlayers.song(player);
                return song == null ? 44100000 : song.rate * 1000;
            }

            @Override
            public int getWaveForm(byte[] waveform) {
                float[] x = playing(waveform.length);
                for (int i = 0; i < x.length; i++) waveform[i] = (byte) (clamp(x[i] * 128) + 128);
                return Visualizer.SUCCESS;
            }

            @Override
            public int getFft(byte[] fft) {
                int n = fft.length;
                float[] x = playing(n);
                for (int k = 0; k <= n / 2; k++) {
                    double re = 0, im = 0;
                    for (int t = 0; t < n; t++) {
                        re += x[t] * Math.cos(2 * Math.PI * k * t / n);
                        im -= x[t] * Math.sin(2 * Math.PI * k * t / n);
                    }
                    int r = clamp(re * 256 / n), i = clamp(im * 256 / n);
                    if (k == 0) fft[0] = (byte) r;
                    else if (k == n / 2) fft[1] = (byte) r;
                    else {
                        fft[2 * k] = (byte) r;
                        fft[2 * k + 1] = (byte) i;
                    }
                }
                return Visualizer.SUCCESS;
            }
        });
        return Visualizer.SUCCESS;
    }

    /** n samples of the session's song at its player's position, or silence. */
    private float[] playing(int n) {
        MediaPlayer player = MediaPlayers.ofSession(session);
        Wav song = player == null || !player.isPlaying() ? null : MediaPlayers.song(player);
        try {
            return song == null ? new float[n] : song.samples(player.getCurrentPosition(), n);
        } catch (IOException e) {
            return new float[n];
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(-128, Math.min(127, Math.round(value)));
    }
}
