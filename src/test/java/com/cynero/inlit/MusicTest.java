/*
 * Drives the Music screen, its song picker and MusicIntentService against stubbed media library,
 * players and visualizers. The songs are three generated WAV tones plus one text file in a
 * temporary folder. The before-step clears the service's static player, list, mode and state
 * fields so no test inherits another's playback. Services are not run by the framework:
 * runServices pulls each started Intent, parcels a copy and runs a fresh MusicIntentService over
 * it, idling between starts so the broadcasts and follow-up starts it causes are handled too. play
 * and elapse advance the main looper so the screen polls, and info reads the service's state
 * through a registered receiver.
 */
package com.cynero.inlit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynero.inlit.stubs.BleBulbs;
import com.cynero.inlit.stubs.Host;
import com.cynero.inlit.stubs.MediaLibrary;
import com.cynero.inlit.stubs.MediaPlayers;
import com.cynero.inlit.stubs.Visualizers;
import com.cynero.inlitBT4.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The Music screen, its song picker and the player service, on songs given as WAV files. */
@Config(shadows = Visualizers.class)
public class MusicTest extends AppTest {
    /**
     * Holds the songs for one test; JUnit deletes it afterwards, and its path reaches MediaLibrary
     * through a system property.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File alpha, beta, gamma;
    /**
     * Kept so reopenMusic can pause, stop and destroy the screen before it is opened again.
     */
    private ActivityController<MusicActivity> controller;
    /**
     * Opened once per test by openMusic and reused, so each reopen goes back through the same
     * menu.
     */
    private MenuActivity menu;
    private MusicActivity music;

    @Before
    public void songsAndPlayer() throws Exception {
        // The service's static fields outlive a single service run; clearing them here means each
        // test starts with no player, no list and zeroed source, mode and state.
        for (String name : new String[] {"m_MPMediaPlayer", "m_VVisualizer", "m_EEqualizer", "m_LList"})
            ReflectionHelpers.setStaticField(MusicIntentService.class, name, null);
        for (String name : new String[] {"m_iSrc", "m_iMode", "m_iState"})
            ReflectionHelpers.setStaticField(MusicIntentService.class, name, 0);
        MusicActivity.m_HVVView = null;
        // 625 Hz at 8 kHz is FFT bin 10 of a 128-sample capture.
        alpha = song("alpha.wav", "Alpha", "Ann", 10);
        // beta has no title or artist, so the picker shows its file name and <unknown>.
        beta = song("beta.wav", null, null, 3);
        gamma = song("gamma.wav", "Gamma", "Gil", 4);
        // A non-audio file in the folder must not appear among the listed songs.
        Files.write(new File(folder.getRoot(), "notes.txt").toPath(), "not a song".getBytes());
        // The stub library is pointed at the folder, then the library and player stubs are
        // installed.
        System.setProperty(MediaLibrary.DIR, folder.getRoot().getPath());
        MediaLibrary.install();
        MediaPlayers.install();
    }

    @Test
    public void addListsFolderSongsAndServiceKeepsPicked() {
        openMusic();
        // Rows 0 and 2 are ticked; the picker lists all three songs with title, artist and length,
        // and the playlist keeps just the two picked, even after the screen is rebuilt from the
        // service.
        assertEquals(Arrays.asList("Alpha|Ann|00:00:10", "beta|<unknown>|00:00:03", "Gamma|Gil|00:00:04"),
                pickSongs(0, 2));
        assertEquals(Arrays.asList("Alpha", "Gamma"), titles());
        reopenMusic();
        assertEquals(Arrays.asList("Alpha", "Gamma"), titles());
    }

    @Test
    public void playShowsProgressAndPlayMarkerThenPauses() {
        openMusic();
        pickSongs(0, 2);
        click(view(R.id.ib_play));
        runServices();
        // Playing swaps the button to its pause icon, shows the 10 s length and marks row 0; after
        // 2500 ms of polls the position shows whole seconds, 00:00:02.
        assertEquals(R.drawable.music_pause, icon(R.id.ib_play));
        assertEquals("00:00:10", text(R.id.tv_play_duration));
        assertEquals(R.drawable.music_list_play, marker(0));
        play(2500);
        assertEquals("00:00:02", text(R.id.tv_play_cur_pos));
        click(view(R.id.ib_play));
        runServices();
        assertEquals(R.drawable.music_play, icon(R.id.ib_play));
        assertEquals(R.drawable.music_list_pause, marker(0));
    }

    @Test
    public void nextAndPrevWrapAround() {
        openMusic();
        pickSongs(0, 1, 2);
        click(view(R.id.ib_play));
        runServices();
        // From the first song, prev wraps to the last, row 2 at 4 s, and next then wraps back to
        // row 0 at 10 s; only the current row carries a marker.
        click(view(R.id.ib_prev));
        play(1000);
        assertEquals(R.drawable.music_list_play, marker(2));
        assertNull(marker(0));
        assertEquals("00:00:04", text(R.id.tv_play_duration));
        click(view(R.id.ib_next));
        play(1000);
        assertEquals(R.drawable.music_list_play, marker(0));
        assertNull(marker(2));
        assertEquals("00:00:10", text(R.id.tv_play_duration));
    }

    @Test
    public void draggingSeekBarSeeks() {
        openMusic();
        pickSongs(0);
        click(view(R.id.ib_play));
        runServices();
        SeekBarView bar = music.findViewById(R.id.sbv_play_seekbar);
        // The track runs between the horizontal margin on each side, so the cursor's range maps
        // onto the bar width minus twice that margin.
        float pad = music.getResources().getDimension(R.dimen.activity_horizontal_margin);
        float track = bar.getWidth() - 2 * pad;
        assertTrue(track > 0);
        // Presses beyond either end clamp: left of the bar gives 0, and right of it gives the full
        // 10000 ms.
        drag(bar, MotionEvent.ACTION_DOWN, -50);
        assertEquals(0, bar.getCursor(), 0);
        drag(bar, MotionEvent.ACTION_MOVE, bar.getWidth() + 50);
        assertEquals(10000, bar.getCursor(), 0);
        play(1000); // polls while dragging move neither cursor nor text, and nothing seeks yet
        assertEquals("00:00:10", text(R.id.tv_play_cur_pos));
        assertEquals(10000, bar.getCursor(), 0);
        // The middle of the track is 5000 ms of the 10 s song; releasing there seeks, and the
        // check allows 1 ms of rounding.
        drag(bar, MotionEvent.ACTION_MOVE, pad + track / 2);
        drag(bar, MotionEvent.ACTION_UP, pad + track / 2);
        assertEquals(5000, bar.getCursor(), 1);
        play(1000); // the next poll shows the player going on from there
        // One second of polls after the seek leaves the cursor above 5000 and at most 6000, and
        // the text shows its whole seconds.
        assertTrue(bar.getCursor() > 5000 && bar.getCursor() <= 6000);
        assertEquals(String.format("00:00:%02d", (int) bar.getCursor() / 1000), text(R.id.tv_play_cur_pos));
        assertEquals(R.drawable.music_pause, icon(R.id.ib_play));
    }

    @Test
    public void modeCyclesAndServiceKeepsIt() {
        openMusic();
        // Each press moves to the next icon, rpt, sgl, seq and back to rpt, so the mode cycles
        // through three values; the service keeps the last one across a reopen.
        for (int icon : new int[] {R.drawable.music_rpt, R.drawable.music_sgl, R.drawable.music_seq,
                R.drawable.music_rpt}) {
            click(view(R.id.ib_mode));
            runServices();
            assertEquals(icon, icon(R.id.ib_mode));
        }
        reopenMusic();
        assertEquals(R.drawable.music_rpt, icon(R.id.ib_mode));
    }

    @Test
    public void shuffleAndRemoveSendListToService() {
        openMusic();
        pickSongs(0, 1, 2);
        // Shuffle must keep the same three titles in some order, and the service returns that
        // order after a reopen.
        click(view(R.id.ib_rdm));
        runServices();
        List<String> shuffled = titles();
        assertEquals(new HashSet<>(Arrays.asList("Alpha", "beta", "Gamma")), new HashSet<>(shuffled));
        reopenMusic();
        assertEquals(shuffled, titles());
        click(view(R.id.ib_plist_edit));
        click(view(R.id.ib_plist_sel)); // untick all
        // With every row unticked, ticking only row 0 and removing drops the first shuffled title
        // and leaves the other two in order.
        tap(view(R.id.lv_PList_list), 0);
        click(view(R.id.ib_plist_rmv));
        runServices();
        assertEquals(shuffled.subList(1, 3), titles());
        reopenMusic();
        assertEquals(shuffled.subList(1, 3), titles());
    }

    @Test
    public void captureDrawsHistogramAndSendsFrameToBulbAndWifi() {
        String bulb = "00:11:22:33:44:55";
        connect(bulb);
        openMusic();
        pickSongs(0);
        click(view(R.id.ib_play));
        runServices();
        // Triggers a capture on the visualizer the service holds; running services then carries it
        // to the histogram and on to the bulb.
        Visualizers.capture(ReflectionHelpers.getStaticField(MusicIntentService.class, "m_VVisualizer"));
        List<Intent> others = runServices();
        int[] bars = ReflectionHelpers.getField(MusicActivity.m_HVVView, "m_bBytes");
        // Only bar 10, the 625 Hz bin, rises; every other bar among the first 48 stays below 8.
        int peak = bars[10];
        for (int i = 0; i < 48; i++) assertTrue(i == 10 || bars[i] < 8);
        assertTrue(peak > 120); // loud: every channel follows the peak
        // Each bulb channel gets 0xff minus the peak, so a louder peak sends a lower byte.
        byte level = (byte) (0xff - peak);
        assertArrayEquals(new byte[] {'s', level, level, level, level, '*', 3, 'e'},
                bulbs.lastWritten(bulb, BleBulbs.COMMAND));
        // The packed value puts 0x91 above five bytes: half the peak, then the peak three times. A
        // peak of 130 gives 65 in bits 24 to 31 and 130 in each of the three bytes below.
        assertEquals(0x910000000000L | (peak / 2 << 24 | peak << 16 | peak << 8 | peak),
                HistVisualizerView.m_lCurData);
        // Besides the music service, exactly one other start happens: a BulbIntentService write
        // carrying the same packed value in its origin intent.
        assertEquals(1, others.size());
        Intent write = others.get(0).getParcelableExtra(MusicIntentService.EXTRA_ORIGIN_INTENT);
        assertEquals(BulbIntentService.class.getName(), others.get(0).getComponent().getClassName());
        assertEquals(BulbIntentService.ACTION_WRITE_DATA, write.getAction());
        assertEquals(HistVisualizerView.m_lCurData, write.getLongExtra(BulbIntentService.EXTRA_DATA_CBWRGB, 0));
    }

    @Test
    public void eachFrameDrivesChannelsByItsOwnPeak() throws IOException {
        String bulb = "00:11:22:33:44:55";
        // The files are rewritten before the picker reads them, so alpha plays at full scale and
        // beta plays a quieter tone in bin 20.
        wav(alpha, "Alpha", "Ann", 10, 625, 32767); // full scale: its bar reaches 128
        wav(beta, null, null, 3, 1250, (int) Math.round(0.78 * 32767)); // FFT bin 20, a bar near 100
        connect(bulb);
        openMusic();
        pickSongs(0, 1);
        click(view(R.id.ib_play));
        runServices();
        Visualizers.capture(ReflectionHelpers.getStaticField(MusicIntentService.class, "m_VVisualizer"));
        runServices();
        int loud = ((int[]) ReflectionHelpers.getField(MusicActivity.m_HVVView, "m_bBytes"))[10];
        assertTrue(loud >= 128);
        byte level = (byte) (0xff - loud);
        assertArrayEquals(new byte[] {'s', level, level, level, level, '*', 3, 'e'},
                bulbs.lastWritten(bulb, BleBulbs.COMMAND));
        // The second song's capture is checked the same way, on bar 20 instead of bar 10.
        click(view(R.id.ib_next));
        runServices();
        Visualizers.capture(ReflectionHelpers.getStaticField(MusicIntentService.class, "m_VVisualizer"));
        runServices();
        int quiet = ((int[]) ReflectionHelpers.getField(MusicActivity.m_HVVView, "m_bBytes"))[20];
        assertTrue(quiet > 90 && quiet < 110); // that band keeps channels 1 and 2 and clears 3 and 4
        assertArrayEquals(new byte[] {'s', level, level, (byte) 0xff, (byte) 0xff, '*', 3, 'e'},
                bulbs.lastWritten(bulb, BleBulbs.COMMAND));
    }

    @Test
    public void histogramMadeInCodeTakesFrames() {
        launchMain(); // no bulb is connected, so the frame goes to none
        int[] bars = new int[64];
        bars[5] = 120;
        // A view made in code takes bars directly: bar 5 at 120 packs as 60 above three bytes of
        // 120, read back from the static field.
        new HistVisualizerView(app).updateView(bars);
        assertEquals(0x910000000000L | 60 << 24 | 120 << 16 | 120 << 8 | 120, HistVisualizerView.m_lCurData);
    }

    @Test
    public void listReplyShowsServiceListAtOnce() {
        openMusic();
        pickSongs(0, 2);
        click(view(R.id.ib_menu));
        // The screen is torn down after returning, as in reopenMusic, but reopened by hand so that
        // only one service start is run.
        controller.pause().stop().destroy();
        Host.returnResult(menu, music);
        tap(menu.findViewById(R.id.lv_menu), 3);
        music = Host.open(menu, MusicActivity.class).get();
        runServices(1); // the list reply; the info request it makes is not served yet
        assertEquals(Arrays.asList("Alpha", "Gamma"), titles());
    }

    @Test
    public void prevAndPlayOnEmptiedListKeepIdle() {
        openMusic();
        pickSongs(0);
        click(view(R.id.ib_plist_edit));
        click(view(R.id.ib_plist_rmv)); // every row is ticked
        runServices();
        // Prev and play on an empty list leave no songs and keep the play icon.
        click(view(R.id.ib_prev));
        click(view(R.id.ib_play));
        runServices();
        assertEquals(0, titles().size());
        assertEquals(R.drawable.music_play, icon(R.id.ib_play));
    }

    @Test
    public void serviceStateRules() {
        List<Intent> replies = new ArrayList<>();
        // Collects the service's info replies, which arrive as local broadcasts under the request
        // action itself.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, new IntentFilter(MusicIntentService.ACTION_REQUEST_INFO));
        command(new Intent(MusicIntentService.ACTION_UPDATE_LIST).putExtra("EXTRA_LIST", list(alpha, beta)));
        command(new Intent(MusicIntentService.ACTION_PAUSE)); // only from STARTED or PAUSED
        assertArrayEquals(new int[] {MusicIntentService.STATE_IDLE, 0, 0, 0}, info(replies));
        command(new Intent(MusicIntentService.ACTION_PLAY)); // from IDLE: loads and starts
        assertArrayEquals(new int[] {MusicIntentService.STATE_STARTED, 0, 10000, 0}, info(replies));
        command(new Intent(MusicIntentService.ACTION_NEXT));
        elapse(1500);
        // A new list that still holds the playing song keeps it playing at its new index 1, with
        // beta's 3 s length and a position that advanced at least the 1.5 s elapsed.
        command(new Intent(MusicIntentService.ACTION_UPDATE_LIST).putExtra("EXTRA_LIST", list(gamma, beta)));
        int[] kept = info(replies); // b is still listed: it plays on
        assertArrayEquals(new int[] {MusicIntentService.STATE_STARTED, 1, 3000}, Arrays.copyOf(kept, 3));
        assertTrue(kept[3] >= 1500);
        // A list without the current song sends the service back to idle with every field zero.
        command(new Intent(MusicIntentService.ACTION_UPDATE_LIST).putExtra("EXTRA_LIST", list(gamma)));
        assertArrayEquals(new int[] {MusicIntentService.STATE_IDLE, 0, 0, 0}, info(replies));
        command(new Intent(MusicIntentService.ACTION_PAUSE));
        command(new Intent(MusicIntentService.ACTION_PLAY));
        assertArrayEquals(new int[] {MusicIntentService.STATE_STARTED, 0, 4000, 0}, info(replies));
        // A second pause on a paused player leaves it paused.
        command(new Intent(MusicIntentService.ACTION_PAUSE));
        command(new Intent(MusicIntentService.ACTION_PAUSE));
        assertEquals(MusicIntentService.STATE_PAUSED, info(replies)[0]);
        // Replacing the list while paused leaves the seek and play to load alpha and start at 2000
        // ms.
        command(new Intent(MusicIntentService.ACTION_UPDATE_LIST).putExtra("EXTRA_LIST", list(alpha)));
        command(new Intent(MusicIntentService.ACTION_SEEK).putExtra(MusicIntentService.EXTRA_SEEK_TO, 2000));
        command(new Intent(MusicIntentService.ACTION_PLAY)); // from IDLE the seek loads and prepares
        assertArrayEquals(new int[] {MusicIntentService.STATE_STARTED, 0, 10000, 2000}, info(replies));
        // After stop, a seek and a play prepare the player again and start it at 5000 ms.
        command(new Intent(MusicIntentService.ACTION_STOP));
        command(new Intent(MusicIntentService.ACTION_SEEK).putExtra(MusicIntentService.EXTRA_SEEK_TO, 5000));
        command(new Intent(MusicIntentService.ACTION_PLAY)); // a stopped player is prepared again
        assertArrayEquals(new int[] {MusicIntentService.STATE_STARTED, 0, 10000, 5000}, info(replies));
    }

    // ---- the user's steps ----

    private void openMusic() {
        // The menu is opened once and reused; later calls tap row 3 of that same menu again.
        if (menu == null) {
            if (main == null) launchMain();
            click(main.findViewById(R.id.ib_menu));
            menu = Host.open(main, MenuActivity.class).get();
        }
        tap(menu.findViewById(R.id.lv_menu), 3);
        controller = Host.open(menu, MusicActivity.class);
        music = controller.get();
        // Runs the starts the screen made on opening, its list reply and info request, before the
        // playlist page is shown.
        runServices();
        click(view(R.id.ib_list)); // the playlist page
    }

    private void reopenMusic() {
        click(view(R.id.ib_menu));
        // The screen is destroyed and its result handed back before reopening, so the new screen
        // can get its list only from the service.
        controller.pause().stop().destroy();
        Host.returnResult(menu, music);
        openMusic();
    }

    /** ib_plist_edit, ib_plist_add, tick those rows, ib_mlist_add; returns the rows listed. */
    private List<String> pickSongs(int... rows) {
        // Edit is pressed before add and again after the songs come back, so the playlist page
        // ends in the same mode it began in.
        click(view(R.id.ib_plist_edit));
        click(view(R.id.ib_plist_add));
        MListActivity pick = Host.open(music, MListActivity.class).get();
        AdapterView<?> list = pick.findViewById(R.id.lv_mList_list);
        List<String> listed = new ArrayList<>();
        // Each row is built from the adapter directly, so its texts are read even for rows not on
        // screen.
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            listed.add(text(row, R.id.tv1) + "|" + text(row, R.id.tv2) + "|" + text(row, R.id.tv3));
        }
        for (int row : rows) tap(list, row);
        click(pick.findViewById(R.id.ib_mlist_add));
        Host.returnResult(music, pick);
        runServices();
        click(view(R.id.ib_plist_edit));
        return listed;
    }

    private static void drag(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The event sits at the bar's vertical middle so only x decides the position; it is
        // recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // ---- the host: services and time ----

    /**
     * Handles each MusicIntentService start as the host does (the Intent arrives as a copy), with
     * the broadcasts it causes; returns the other services started.
     */
    private List<Intent> runServices() {
        return runServices(Integer.MAX_VALUE);
    }

    /** As runServices, for at most that many MusicIntentService starts. */
    private List<Intent> runServices(int most) {
        List<Intent> others = new ArrayList<>();
        idle();
        // Takes starts one at a time and idles between them, so starts caused by handling one are
        // caught in the same loop; non-music starts are collected unrun and don't count toward
        // most.
        for (Intent started; most > 0 && (started = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (!started.getComponent().getClassName().equals(MusicIntentService.class.getName())) {
                others.add(started);
                continue;
            }
            most--;
            // A round trip through a Parcel gives the service its own copy of the Intent, as a
            // real start would.
            Parcel parcel = Parcel.obtain();
            started.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Each start gets a fresh service that is created, handed the intent and destroyed, so
            // only static fields carry state from one start to the next.
            Robolectric.buildIntentService(MusicIntentService.class, copy).create().handleIntent().destroy();
        }
        return others;
    }

    /** Lets ms of playing time pass, serving the screen's polls. */
    private void play(int ms) {
        // Advances in 250 ms steps, each followed by runServices, so every poll the screen makes
        // in that time is answered.
        for (int t = 0; t < ms; t += 250) {
            elapse(250);
            runServices();
        }
    }

    private static void elapse(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void command(Intent command) {
        // The command travels as the origin-intent extra of a service start, which is the form the
        // service reads.
        app.startService(new Intent(app, MusicIntentService.class)
                .putExtra(MusicIntentService.EXTRA_ORIGIN_INTENT, command));
        runServices();
    }

    /** state, track, duration, position of the service's reply to ACTION_REQUEST_INFO. */
    private int[] info(List<Intent> replies) {
        command(new Intent(MusicIntentService.ACTION_REQUEST_INFO));
        // The last reply collected answers this request, since runServices handled the request
        // before returning.
        Intent reply = replies.get(replies.size() - 1);
        return new int[] {reply.getIntExtra(MusicIntentService.EXTRA_STATE, -1),
                reply.getIntExtra(MusicIntentService.EXTRA_TRACK, -1),
                reply.getIntExtra(MusicIntentService.EXTRA_DURATION, -1),
                reply.getIntExtra(MusicIntentService.EXTRA_POSITION, -1)};
    }

    /**
     * Each song is a map holding its path under _data, returned as a Serializable ArrayList for
     * the EXTRA_LIST extra.
     */
    private static Serializable list(File... songs) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        for (File song : songs) {
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("_data", song.getPath());
            list.add(entry);
        }
        return list;
    }

    // ---- what the screen shows ----

    private <T extends View> T view(int id) {
        return music.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private List<String> titles() {
        AdapterView<?> list = view(R.id.lv_PList_list);
        List<String> titles = new ArrayList<>();
        // Playlist rows are maps; titles are read from "title" and play markers from "iv2".
        for (int i = 0; i < list.getCount(); i++) titles.add((String) row(i).get("title"));
        return titles;
    }

    private Object marker(int position) {
        return row(position).get("iv2");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> row(int position) {
        return (Map<String, Object>) ((AdapterView<?>) view(R.id.lv_PList_list)).getItemAtPosition(position);
    }

    /** A song of a 625 Hz tone at 0.97 of full scale, with INFO when titled. */
    private File song(String name, String title, String artist, int seconds) throws IOException {
        // The length in seconds sets the 00:00:SS shown for the song in both lists.
        return wav(new File(folder.getRoot(), name), title, artist, seconds, 625, (int) Math.round(0.97 * 32767));
    }
}
