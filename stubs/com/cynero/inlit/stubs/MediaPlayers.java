/*
 * Stands in for the media framework behind MediaPlayer, which Robolectric's ShadowMediaPlayer
 * leaves to the test: each data source is probed from the file itself, so setDataSource(path) on a
 * song given as a WAV file works and the player's duration is the file's; any other source fails
 * (ShadowMediaPlayer throws IllegalArgumentException). A call made in a state where the framework
 * does not allow it puts the player in its error state, as the framework does. It keeps the players
 * made, so the player of an audio session, and its song, can be found (the visualizer stand-in does).
 */
package com.cynero.inlit.stubs;

import android.media.MediaPlayer;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MediaPlayers {
    private static final List<MediaPlayer> players = new ArrayList<>();

    /** Robolectric resets ShadowMediaPlayer's settings after each test: call before each. */
    public static void install() {
        players.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            Wav song = Wav.read(new File(path(source)));
            return song == null ? null : new ShadowMediaPlayer.MediaInfo(song.durationMs(), 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
    }

    /** The player made for that audio session, or null. */
    public static MediaPlayer ofSession(int session) {
        for (MediaPlayer player : players) {
            if (player.getAudioSessionId() == session) return player;
        }
        return null;
    }

    /** The song the player was given, or null. */
    public static Wav song(MediaPlayer player) {
        DataSource source = ((ShadowMediaPlayer) Shadow.extract(player)).getDataSource();
        return source == null ? null : Wav.read(new File(path(source)));
    }

    private static String path(DataSource source) {
        return ReflectionHelpers.getField(source, "dataSource");
    }
}
