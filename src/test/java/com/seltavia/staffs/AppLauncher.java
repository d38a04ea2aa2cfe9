package com.seltavia.staffs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Not a *Test: surefire's default includes skip it; run it with
 * {@code mvn -q test -Dtest=AppLauncher}. Starts the app's launcher activity the way the OS
 * would: resolve MAIN/LAUNCHER through the package manager, drive its lifecycle, run the main
 * looper through the splash delay, follow each activity started and print the screen it rests on.
 * The server is the one the {@code staffs.server} setting names (default 127.0.0.1:8080).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AppLauncher {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetPicassoSingleton();
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.installManifestProviders(); // the OS creates manifest providers before any activity
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        System.out.println("launch intent: " + launch);
        Activity activity = start(launch);
        for (int hops = 0; hops < 5; hops++) {
            Thread.sleep(1000); // let the worker threads answer
            shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS); // the splash delay
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                break;
            }
            System.out.println("started: " + next);
            activity = start(next);
        }
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen: " + activity.getClass().getName());
        dump(activity.getWindow().getDecorView(), "");
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Prints the visible texts and hints of the screen, one view a line. */
    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = "";
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            text = " \"" + t.getText() + "\"" + (t.getHint() != null ? " hint \"" + t.getHint() + "\"" : "");
        }
        String id = v.getId() != View.NO_ID && v.getId() > 0x7f000000
                ? " @" + v.getResources().getResourceEntryName(v.getId()) : "";
        if (!text.isEmpty() || !id.isEmpty()) {
            System.out.println(indent + v.getClass().getSimpleName() + id + text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
