/*
 * Stand-in for the parts of the Android host that Robolectric leaves out: binding the app's
 * BluetoothLeService when MainActivity asks for it, running a TabActivity's tabs as its children
 * (LocalActivityManager's part), and handing a finished activity's result to the one that started
 * it.
 */
package com.cynero.inlit.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.cynero.inlit.BluetoothLeService;
import com.cynero.inlit.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class Host {

    /**
     * Launches MainActivity as the launcher does, with its service bound once it asks. An
     * activity that finishes in onCreate is not started or resumed.
     */
    public static ActivityController<MainActivity> launchMain() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        if (!main.get().isFinishing())
            main.start().postCreate(null).resume().visible().topActivityResumed(true);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Starts what {@code from} last started for a result, with the Intent it was given. */
    public static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        if (!started.intent.getComponent().getClassName().equals(cls.getName()))
            throw new IllegalStateException(from + " started " + started.intent + ", not " + cls);
        return Robolectric.buildActivity(cls, started.intent).setup();
    }

    /** Runs the content Intent of the tab with that tag as a child of the TabActivity. */
    public static <T extends Activity> T openTab(TabActivity tabs, String tag, Class<T> cls) {
        Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        ActivityController<T> child = Robolectric.buildActivity(cls, intent);
        shadowOf(child.get()).setParent(tabs);
        return child.setup().get();
    }

    /**
     * A finished tab child finishes its TabActivity, as Activity.finishFromChild does; a finished
     * activity's result then goes to the activity that started it.
     */
    public static void returnResult(Activity starter, Activity finished) {
        Activity parent = finished.getParent();
        if (parent != null && finished.isFinishing() && !parent.isFinishing())
            parent.finishFromChild(finished);
        Activity done = parent != null ? parent : finished;
        if (!done.isFinishing())
            throw new IllegalStateException(done + " has not finished");
        shadowOf(starter).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                shadowOf(done).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
