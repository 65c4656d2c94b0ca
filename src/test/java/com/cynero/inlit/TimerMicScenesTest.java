/*
 * Robolectric tests for three menu screens, each with one bulb connected at ADDR. The timer writes
 * a BCD date and the picked time to the RTC characteristic and lists the entry. The microphone
 * screen turns the peak of a recorded WAV into a command frame, either white or a scaled version
 * of the picked colour. Each of the eight scenes sends its own colour frame, which matches
 * MainActivity's static colour fields. Microphone input comes from the file named in the
 * Microphone.SETTING system property, which record sets and the @After method clears so no later
 * test inherits it.
 */
package com.cynero.inlit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.cynero.inlit.stubs.BleBulbs;
import com.cynero.inlit.stubs.Microphone;
import com.cynero.inlitBT4.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The timer, microphone and scenes screens, each from the menu with a connected bulb. */
public class TimerMicScenesTest extends AppTest {
    private static final String ADDR = "00:11:22:33:44:01";

    /**
     * Holds the generated WAV files; JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void unplugMicrophone() {
        System.clearProperty(Microphone.SETTING);
    }

    @Test
    public void timerSendsPickedTimeToRtc() {
        connect(ADDR);
        TimerActivity timer = openFromMenu(2, TimerActivity.class);
        ((NumberPicker) timer.findViewById(R.id.wv_hur)).setValue(7);
        ((NumberPicker) timer.findViewById(R.id.wv_min)).setValue(30);
        ((NumberPicker) timer.findViewById(R.id.wv_snd)).setValue(5);
        // Today's date is read just before ib_add, so the expected year, month and day match what
        // the timer sends.
        Calendar today = Calendar.getInstance();
        click(timer.findViewById(R.id.ib_add));

        // The date and time bytes are BCD, so the picker values 7, 30 and 5 become 0x07, 0x30 and
        // 0x05; Calendar months count from 0, hence the + 1.
        assertArrayEquals(new byte[] {'s', bcd(today.get(Calendar.YEAR) % 100),
                        bcd(today.get(Calendar.MONTH) + 1), bcd(today.get(Calendar.DAY_OF_MONTH)),
                        0x07, 0x30, 0x05, 'e'},
                bulbs.lastWritten(ADDR, BleBulbs.RTC));
        ListView list = timer.findViewById(R.id.lv_timer);
        View row = list.getAdapter().getView(0, null, list);
        // The first list row shows the new timer with two-digit fields.
        assertEquals("07 30 05", text(row, R.id.tv1) + " " + text(row, R.id.tv2) + " " + text(row, R.id.tv3));
    }

    @Test
    public void microphoneLevelDrivesWhite() throws Exception {
        connect(ADDR);
        MicrophoneActivity mic = openFromMenu(4, MicrophoneActivity.class);
        Microphone.install();

        byte[] loud = record(mic, sine("loud.wav", 30000));
        byte[] quiet = record(mic, sine("quiet.wav", 3000));

        // White at the level (peak * 255 / 32768), sent as 0xFF - level; colour channels off.
        assertArrayEquals(new byte[] {'s', -1, -1, -1, (byte) (0xFF - 30000 * 255 / 32768), '*', 3, 'e'}, loud);
        assertArrayEquals(new byte[] {'s', -1, -1, -1, (byte) (0xFF - 3000 * 255 / 32768), '*', 3, 'e'}, quiet);
        // A louder sound gives a lower byte: 30000 gives level 233 and byte 22, while 3000 gives
        // level 23 and byte 232.
        assertTrue((loud[4] & 0xFF) < (quiet[4] & 0xFF));
    }

    @Test
    public void microphoneScalesPickedColour() throws Exception {
        connect(ADDR);
        MicrophoneActivity mic = openFromMenu(4, MicrophoneActivity.class);
        Microphone.install();
        // As BriClrPickActivity keeps a picked colour: the inverted bytes it sent (R 200, G 100, B 0, W off).
        MainActivity.ired = (byte) (0xFF - 200);
        MainActivity.igreen = (byte) (0xFF - 100);
        MainActivity.iblue = (byte) 0xFF;
        MainActivity.iwhite = (byte) 0xFF;

        byte[] frame = record(mic, sine("loud.wav", 30000));

        // Level 233 as above, so red becomes 0xFF - 200 * 233 / 255 = 0xFF - 182 = 73 and green
        // 0xFF - 91 = 164, while blue and white stay at 0xFF (off).
        int level = 30000 * 255 / 32768;
        assertArrayEquals(new byte[] {'s', (byte) (0xFF - 200 * level / 255), (byte) (0xFF - 100 * level / 255),
                -1, -1, '*', 3, 'e'}, frame);
    }

    @Test
    public void eachSceneSendsItsColour() {
        connect(ADDR);
        ScenesActivity scenes = openFromMenu(5, ScenesActivity.class);
        GridView grid = scenes.findViewById(R.id.gv_scenes);
        String[] names = scenes.getResources().getStringArray(R.array.scene_item_text_array);
        // Each of the eight rows is labelled from scene_item_text_array and clicked the way the
        // grid handles a tap.
        assertEquals(8, grid.getAdapter().getCount());
        Set<String> frames = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            assertEquals(names[i], text(row, R.id.tv1));
            grid.performItemClick(row, i, grid.getAdapter().getItemId(i));
            idle();

            // Each scene frame has 's', four colour bytes, '*', 4 and 'e', and the colour bytes
            // are also left in ired, igreen, iblue and iwhite.
            byte[] f = bulbs.lastWritten(ADDR, BleBulbs.COMMAND);
            assertEquals(8, f.length);
            assertEquals('s', f[0]);
            assertEquals('*', f[5]);
            assertEquals(4, f[6]);
            assertEquals('e', f[7]);
            assertArrayEquals(new int[] {f[1], f[2], f[3], f[4]},
                    new int[] {MainActivity.ired, MainActivity.igreen, MainActivity.iblue, MainActivity.iwhite});
            // Equal frames collapse in the set, so eight entries means no two scenes share a
            // colour.
            frames.add(java.util.Arrays.toString(f));
        }
        assertEquals("each scene has its own colour", 8, frames.size());
    }

    /** Taps the microphone on, waits (at most 5 s) for a frame at the bulb, taps it off. */
    private byte[] record(MicrophoneActivity mic, File sound) throws InterruptedException {
        // The property is set before the tap so the microphone reads this file.
        System.setProperty(Microphone.SETTING, sound.getPath());
        // writes is BleBulbs' live list, so it grows as frames arrive; before marks where this
        // recording's frames start.
        List<byte[]> writes = bulbs.writesTo(ADDR, BleBulbs.COMMAND);
        int before = writes.size();
        ImageView button = mic.findViewById(R.id.iv_mic_base);
        click(button);
        assertEquals(R.drawable.record_on, shadowOf(button.getDrawable()).getCreatedFromResId());
        long end = System.currentTimeMillis() + 5000;
        // Polls every 20 ms, idling the main looper so posted work runs, until a frame arrives or
        // 5 s pass.
        while (writes.size() == before && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        click(button);
        assertEquals(R.drawable.record_off, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertTrue("no frame from the microphone", writes.size() > before);
        // Returns the first frame of this recording, not the latest.
        return writes.get(before);
    }

    /** One second of a 400 Hz tone whose peak sample is the amplitude. */
    private File sine(String name, int amplitude) throws Exception {
        return wav(new File(tmp.getRoot(), name), null, null, 1, 400, amplitude);
    }

    /** Two decimal digits as BCD, e.g. 26 -> 0x26. */
    private static byte bcd(int value) {
        // Valid only for 0 to 99, which is why the year is reduced with % 100 first; for example,
        // 7 gives 0x07 and 30 gives 0x30.
        return (byte) ((value / 10) << 4 | value % 10);
    }
}
