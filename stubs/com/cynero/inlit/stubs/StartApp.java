/*
 * Start command: launches the app in its host the way a phone's launcher does, under Robolectric,
 * with the BLE stand-in's bulbs in range and the other stand-ins in place, then prints what the
 * main screen shows and writes a screenshot to target/main-screen.png. Run it with the command in
 * the README; it is not part of the test run and ends by itself.
 */
package com.cynero.inlit.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynero.inlit.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Visualizers.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BleBulbs bulbs = new BleBulbs(RuntimeEnvironment.getApplication());
        bulbs.add("00:11:22:33:44:01", "AMD_01");
        bulbs.add("00:11:22:33:44:02", "AMD_02");
        bulbs.add("00:11:22:33:44:03", "Headset");
        MediaLibrary.install();
        MediaPlayers.install();
        Microphone.install();
        MainActivity main = Host.launchMain().get();

        View screen = main.getWindow().getDecorView();
        System.out.println("Main screen of " + main.getComponentName().flattenToShortString() + ":");
        print(main.findViewById(android.R.id.content), "  ");
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
    }

    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID)
            line += " " + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView)
            line += " \"" + ((TextView) view).getText() + "\"";
        if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null)
            line += " image=" + view.getResources().getResourceEntryName(
                    shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId());
        System.out.println(line + (view.isShown() ? "" : " (hidden)"));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
