/*
 * Exercises sign-in and the main screen: splash token check, login with its checks and refusals,
 * tab switching and recreation, changing the password and logging out. The session lives in the
 * "Config" shared preferences; tests seed it, either through loggedIn or directly, then assert
 * what the app writes there or removes. Registered screens are cleared before each test because
 * that list outlives a single test. The tab helpers read toolbar selection state and require that
 * at most one fragment is visible, so every tab assertion also checks that fragments are shown and
 * hidden correctly.
 */
package com.seltavia.staffs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.seltavia.staffs.activity.Fragment0;
import com.seltavia.staffs.activity.Fragment1;
import com.seltavia.staffs.activity.Fragment2;
import com.seltavia.staffs.activity.LoginActivity;
import com.seltavia.staffs.activity.MainActivity;
import com.seltavia.staffs.activity.MoreActivity;
import com.seltavia.staffs.activity.PwdActivity;
import com.seltavia.staffs.activity.SplashActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Splash, login, the main tabs, change password and log out. */
public class SignInTest extends AppTestBase {

    /**
     * Keys that logging out and changing the password must both remove; assertSessionRemoved
     * checks each one.
     */
    private static final String[] SESSION = {"uid", "name", "token", "phone", "avatar"};

    @Before
    public void clearRegisteredScreens() {
        AppManager.getInstance().exit(); // the list is static: drop earlier tests' screens
    }

    @Test
    public void splashWithCurrentTokenOpensMain() throws Exception {
        loggedIn();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A non-null mTokenEnable means the server's answer to the token check has arrived.
        waitUntil("token checked", () -> splash.mTokenEnable != null);
        // Advancing the main looper clock by three seconds runs the splash screen's delayed posts,
        // after which the next screen must have been started.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        startNext(MainActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void staleTokenAtSplashLeadsToLoginWhichStoresTheSessionAndOpensMain() throws Exception {
        // The session is seeded by hand with a token the server will reject, so the check records
        // "0" and the splash opens login instead of main.
        prefs().edit().putString("uid", UID).putString("token", "stale").putString("phone", PHONE).commit();
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitUntil("token checked", () -> splash.mTokenEnable != null);
        assertEquals("0", splash.mTokenEnable);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        LoginActivity login = startNext(LoginActivity.class);

        EditText phone = login.findViewById(R.id.edt_phone);
        // The phone from the stored session fills the field, and focus is placed there.
        assertEquals(PHONE, phone.getText().toString()); // the last login's phone
        assertTrue(phone.isFocused());
        logIn(login, PASSWORD);
        waitUntil("login done", login::isFinishing);
        startNext(MainActivity.class);
        SharedPreferences p = prefs();
        assertEquals(UID, p.getString("uid", null));
        assertEquals("张建国", p.getString("name", null));
        assertEquals(PHONE, p.getString("phone", null));
        assertEquals("avatar/1.png", p.getString("avatar", null));
        // Using TOKEN as the default makes a missing token fail here as well, so this passes only
        // when a token is stored and differs from the seed; the next line rules out an empty one.
        assertNotEquals(TOKEN, p.getString("token", TOKEN)); // a new token replaces the seed one
        assertFalse(p.getString("token", "").isEmpty());
    }

    @Test
    public void loginRejectsEmptyFieldsWithoutSendingAndShowsEachServerRefusal() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.edt_phone);
        EditText pwd = login.findViewById(R.id.edt_password);
        phone.setText(PHONE);
        login.findViewById(R.id.btn_login).performClick();
        // With a phone but no password, the password check fires and focus moves to the password
        // field.
        assertEquals("请输入登录密码", ShadowToast.getTextOfLatestToast());
        assertTrue(pwd.isFocused());
        // A phone of a single space is refused like an empty one.
        phone.setText(" ");
        pwd.setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入登录帐号", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.isFocused());
        // A still-null mProgressDialog is taken as proof that neither click sent a request.
        assertNull("nothing sent", login.mProgressDialog);

        expectRefusal(login, PHONE, "654321", "密码有误");
        expectRefusal(login, "13900000000", PASSWORD, "用户不存在");
        expectRefusal(login, "13800000002", PASSWORD, "帐号已被锁定");
        // With the server down, the same login ends in the network failure text instead of a
        // server refusal.
        server.stop();
        expectRefusal(login, PHONE, PASSWORD, "登录失败，请检查网络或重试");
        // After every refusal, no uid may have been stored.
        assertNull(prefs().getString("uid", null));
    }

    @Test
    public void loginControlsAndDoubleBackToQuit() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.edt_phone);
        EditText pwd = login.findViewById(R.id.edt_password);
        pwd.setText("secret");
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.img_btn_show_pwd).performClick();
        assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.img_btn_show_pwd).performClick();
        assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);

        phone.setText(PHONE);
        login.findViewById(R.id.img_btn_clear_account).performClick();
        assertEquals("", phone.getText().toString());

        CheckBox rem = login.findViewById(R.id.rempwd);
        CheckBox auto = login.findViewById(R.id.autologin);
        // Each checkbox is written to preferences at once as "1" when checked and "0" when
        // cleared.
        rem.performClick();
        auto.performClick();
        assertEquals("1", prefs().getString("rempwd", null));
        assertEquals("1", prefs().getString("autologin", null));
        auto.performClick();
        assertEquals("0", prefs().getString("autologin", null));

        pressBack(login);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // No clock time passes between the two presses, so the second one falls inside the quit
        // window.
        pressBack(login); // within 2 s
        assertTrue(login.isFinishing());
    }

    @Test
    public void toolbarShowsEachTabCreatedOnce() {
        loggedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTab(main, 0, Fragment0.class);
        Fragment orders = shown(main);
        main.findViewById(R.id.ll_main_toolbar_menu_1).performClick();
        idle();
        assertTab(main, 1, Fragment1.class);
        Fragment messages = shown(main);
        main.findViewById(R.id.ll_main_toolbar_menu_2).performClick();
        idle();
        assertTab(main, 2, Fragment2.class);
        main.findViewById(R.id.ll_main_toolbar_menu_0).performClick();
        idle();
        assertTab(main, 0, Fragment0.class);
        // Returning to a tab must show the same fragment instance, not a new one.
        assertSame(orders, shown(main));
        main.findViewById(R.id.ll_main_toolbar_menu_1).performClick();
        idle();
        assertSame(messages, shown(main));
        // After visiting all three tabs, three fragments in total prove that each was created only
        // once.
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void recreatedMainKeepsEachTabOnceWithOneShown() {
        loggedIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.ll_main_toolbar_menu_2).performClick();
        idle();
        // Recreating the activity restores the fragments of tabs 0 and 2; a count of 2 shows the
        // new activity reused them instead of adding another tab 0.
        MainActivity main = controller.recreate().get(); // a rotation: the restored tabs come back
        idle();
        assertTab(main, 0, Fragment0.class);
        assertEquals(2, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void fromExtraOpensMessagesTab() {
        loggedIn();
        // With a "from" extra, main opens on the messages tab and creates only that fragment.
        Intent intent = new Intent(app, MainActivity.class).putExtra("from", "push");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTab(main, 1, Fragment1.class);
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void changePasswordLogsOutAndOnlyTheNewPasswordLogsIn() throws Exception {
        MainActivity main = personalCentre();
        // rl_item_4 in the personal centre opens the password screen.
        main.findViewById(R.id.rl_item_4).performClick();
        PwdActivity pwd = startNext(PwdActivity.class);
        fillPwd(pwd, PASSWORD, "abcdef", "abcdef");
        pwd.findViewById(R.id.btn_edit_pwd).performClick();
        waitUntil("password changed", pwd::isFinishing);
        // Success removes the session, finishes main as well and opens login.
        assertTrue(ShadowToast.showedToast("密码修改成功，请重新登录"));
        assertSessionRemoved();
        assertTrue(main.isFinishing());
        LoginActivity login = startNext(LoginActivity.class);

        // After the change, the old password is refused and only the new one logs in.
        expectRefusal(login, PHONE, PASSWORD, "密码有误");
        logIn(login, "abcdef");
        waitUntil("login done", login::isFinishing);
        startNext(MainActivity.class);
        assertEquals(UID, prefs().getString("uid", null));
    }

    @Test
    public void changePasswordChecksInOrderThenShowsTheServersRefusal() throws Exception {
        loggedIn();
        PwdActivity pwd = Robolectric.buildActivity(PwdActivity.class).setup().get();
        expectCheck(pwd, "", "", "", "请输入当前密码", R.id.edt_pwd);
        expectCheck(pwd, PASSWORD, "", "", "请输入新密码", R.id.edt_pwd2);
        // Both new passwords are long enough but differ, so the mismatch message fires with focus
        // on the confirmation field.
        expectCheck(pwd, PASSWORD, "abcdef", "abcdeg", "两次输入的新密码不致", R.id.edt_pwd3);
        // Here the new password is too short and the confirmation also differs; getting the length
        // message with focus on edt_pwd2 shows that length is checked before the match.
        expectCheck(pwd, PASSWORD, "abc12", "abcdeg", "密码长度至少6位", R.id.edt_pwd2);

        // Local checks pass, so the request is sent and the server refuses the wrong current
        // password; the screen stays open and the token is untouched.
        fillPwd(pwd, "000000", "abcdef", "abcdef");
        pwd.findViewById(R.id.btn_edit_pwd).performClick();
        waitUntil("refusal", () -> ShadowToast.showedToast("原密码有误"));
        assertFalse(pwd.isFinishing());
        assertEquals(TOKEN, prefs().getString("token", null));
    }

    @Test
    public void logoutRemovesTheSessionAndOpensLogin() throws Exception {
        MainActivity main = personalCentre();
        // rl_item_5 opens the "more" screen, which holds the logout button.
        main.findViewById(R.id.rl_item_5).performClick();
        MoreActivity more = startNext(MoreActivity.class);
        more.findViewById(R.id.btn_logout).performClick();
        assertSessionRemoved();
        assertTrue(more.isFinishing());
        assertTrue(main.isFinishing());
        LoginActivity login = startNext(LoginActivity.class);
        // The phone field starts empty because logging out removed "phone" along with the rest of
        // the session.
        assertEquals("", ((EditText) login.findViewById(R.id.edt_phone)).getText().toString());
    }

    // ---- helpers ----

    private SharedPreferences prefs() {
        return app.getSharedPreferences("Config", Context.MODE_PRIVATE);
    }

    /**
     * Logs in, builds main and switches to tab 2, where the password and "more" items live.
     */
    private MainActivity personalCentre() {
        loggedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_main_toolbar_menu_2).performClick();
        idle();
        return main;
    }

    private void assertSessionRemoved() {
        for (String key : SESSION) {
            assertFalse(key, prefs().contains(key));
        }
    }

    private static void expectRefusal(LoginActivity login, String phone, String password, String toast)
            throws Exception {
        // Clearing earlier toasts means showedToast can only match a toast from this attempt.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.edt_phone)).setText(phone);
        logIn(login, password);
        waitUntil(toast, () -> ShadowToast.showedToast(toast));
        // After a refusal, the progress dialog must be gone and the login screen still open.
        assertFalse(login.mProgressDialog.isShowing());
        assertFalse(login.isFinishing());
    }

    private static void pressBack(Activity activity) {
        // Calls onKeyDown directly, so the activity's own back handling runs without dispatching
        // through the window.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void fillPwd(PwdActivity pwd, String current, String next, String again) {
        ((EditText) pwd.findViewById(R.id.edt_pwd)).setText(current);
        ((EditText) pwd.findViewById(R.id.edt_pwd2)).setText(next);
        ((EditText) pwd.findViewById(R.id.edt_pwd3)).setText(again);
    }

    /**
     * Local checks toast straight away with no request, so this asserts at once without waiting,
     * including which field received focus.
     */
    private static void expectCheck(PwdActivity pwd, String current, String next, String again, String toast,
            int focused) {
        fillPwd(pwd, current, next, again);
        pwd.findViewById(R.id.btn_edit_pwd).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertTrue(pwd.findViewById(focused).isFocused());
    }

    /** Only toolbar item {@code tab} is selected and only a fragment of {@code cls} is shown. */
    private static void assertTab(MainActivity main, int tab, Class<?> cls) {
        // The items and images arrays run in parallel, indexed by tab number.
        int[] items = {R.id.ll_main_toolbar_menu_0, R.id.ll_main_toolbar_menu_1, R.id.ll_main_toolbar_menu_2};
        int[] images = {R.id.image_main_toolbar_menu_0, R.id.image_main_toolbar_menu_1,
                R.id.image_main_toolbar_menu_2};
        for (int i = 0; i < 3; i++) {
            assertEquals("item " + i, i == tab, main.findViewById(items[i]).isSelected());
            assertEquals("image " + i, i == tab, main.findViewById(images[i]).isSelected());
        }
        assertTrue(cls.isInstance(shown(main)));
    }

    /**
     * Fails as soon as a second visible fragment is found, and returns null when every fragment is
     * hidden.
     */
    private static Fragment shown(MainActivity main) {
        Fragment shown = null;
        List<Fragment> all = main.getSupportFragmentManager().getFragments();
        for (Fragment f : all) {
            if (!f.isHidden()) {
                assertNull("one tab shown", shown);
                shown = f;
            }
        }
        return shown;
    }
}
