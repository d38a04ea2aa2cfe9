package com.seltavia.staffs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.seltavia.staffs.activity.LoginActivity;
import com.seltavia.staffs.activity.SplashActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void splashWithoutLoginAndServerLeadsToLogin() throws Exception {
        server.stop(); // no server answering
        Robolectric.buildActivity(SplashActivity.class).setup();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        startNext(LoginActivity.class);
    }
}
