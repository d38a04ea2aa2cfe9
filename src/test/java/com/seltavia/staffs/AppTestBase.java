package com.seltavia.staffs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.seltavia.staffs.activity.LoginActivity;
import com.seltavia.staffs.activity.MainActivity;
import com.seltavia.staffs.activity.OrderFragment0;
import com.seltavia.staffs.server.StaffsServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the server stand-in on a free port, points the app's setting at it and creates the
 * manifest's providers, as the app's tests all need. Helpers wait for the app's worker threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class AppTestBase {

    /** Seed user with work in every state (stubs/server/seed.json). */
    protected static final String PHONE = "13800000001";
    protected static final String PASSWORD = "123456";
    protected static final String UID = "1";
    protected static final String TOKEN = "token-zhang";

    protected StaffsServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        serve();
        app = RuntimeEnvironment.getApplication();
        TestSupport.installManifestProviders();
    }

    /** A new stand-in on a free port, the app's setting pointed at it (also: the network is back). */
    protected void serve() throws Exception {
        server = StaffsServer.start(0);
        System.setProperty(AppManager.SERVER_PROPERTY, server.getBase());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        System.clearProperty(AppManager.SERVER_PROPERTY);
        TestSupport.resetPicassoSingleton();
        TestSupport.resetLocalBroadcastManager();
    }

    /** The login LoginActivity stores, with the seed user's current token. */
    protected void loggedIn() {
        app.getSharedPreferences("Config", Context.MODE_PRIVATE).edit()
                .putString("uid", UID).putString("token", TOKEN)
                .putString("name", "张建国").putString("phone", PHONE).commit();
    }

    /** Types the password on the login screen and taps 登录, the phone field as it stands. */
    protected static void logIn(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        // Robolectric's Activity.getCurrentFocus() answers only what a test set; Android's answers this
        shadowOf(login).setCurrentFocus(login.getWindow().getDecorView().findFocus());
        login.findViewById(R.id.btn_login).performClick();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's loads run on worker threads). */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            Boolean ok;
            try {
                ok = condition.call();
            } catch (RuntimeException e) {
                ok = false;
            }
            if (Boolean.TRUE.equals(ok)) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The next activity the app started, which must be of the given class, brought up. */
    protected <T extends Activity> T startNext(Class<T> cls) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started, expected " + cls.getSimpleName(), next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** The underway page of the orders tab. */
    protected static OrderFragment0 underway(MainActivity main) {
        for (Fragment top : main.getSupportFragmentManager().getFragments()) {
            for (Fragment page : top.getChildFragmentManager().getFragments()) {
                if (page instanceof OrderFragment0) {
                    return (OrderFragment0) page;
                }
            }
        }
        throw new AssertionError("no underway page");
    }
}
