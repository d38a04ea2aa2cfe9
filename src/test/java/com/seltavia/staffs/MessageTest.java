/*
 * Exercises the messages tab and the push receiver against the server's seed messages and users.
 * The tab is reached by clicking a toolbar item on a MainActivity built through Robolectric. Its
 * rows are read through the list's adapter, whose positions also count header and footer views,
 * and the private helpers subtract or skip those. A push is simulated by broadcasting the push
 * library's intent to the app's package and idling the main looper so the receiver runs. What the
 * receiver did is then seen through Robolectric's recorded toasts.
 */
package com.seltavia.staffs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.seltavia.staffs.activity.Fragment1;
import com.seltavia.staffs.activity.LoginActivity;
import com.seltavia.staffs.activity.MainActivity;
import com.seltavia.staffs.activity.MessageDetailedActivity;
import com.seltavia.staffs.activity.MoreActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The messages tab, a push message while the app is in front, an opened notification, and a
 * push that shows once after logging out and in again.
 */
public class MessageTest extends AppTestBase {

    @Test
    public void messagesTabShowsNewestFirstAndLoadsTheRest() throws Exception {
        loggedIn();
        ListView list = messages(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Ten rows make a full first page. The seed has twelve messages, newest first, so index 0
        // is the twelfth notice and index 9 the third.
        waitUntil("first page", () -> rows(list) == 10);
        assertEquals("通知12：请按时完成本周工序", message(list, 0));
        assertEquals("2024-03-13 08:12:00", text(row(list, 0), R.id.tv_message_item_createtime));
        assertEquals("通知3：本月提成已结算", message(list, 9));
        // The empty view lives in the list's parent, not in the list, so it is looked up there.
        assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.listview_empty_message).getVisibility());

        View row = row(list, 0);
        View panel = row.findViewById(R.id.rl_hide);
        assertEquals(View.GONE, panel.getVisibility());
        // The arrow toggles the row's hidden panel, and a second click hides it again.
        row.findViewById(R.id.tv_message_item_arr).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        row.findViewById(R.id.tv_message_item_arr).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        // a full page enables load-more; the footer loads the rest and turns it off
        View footer = footer(list);
        assertEquals(View.VISIBLE, footer.getVisibility());
        footer.performClick();
        // Twelve rows: the second page adds the last two, and the oldest lands at index 11.
        waitUntil("second page", () -> rows(list) == 12);
        assertEquals("通知1：车间安全检查", message(list, 11));
        assertEquals(View.GONE, footer.getVisibility());
    }

    @Test
    public void noMessagesShowsEmptyViewStaleTokenToasts() throws Exception {
        // Seed user 3, with its own valid token, has no messages on the server.
        app.getSharedPreferences("Config", Context.MODE_PRIVATE).edit()
                .putString("uid", "3").putString("token", "token-wang").commit();
        ListView empty = messages(Robolectric.buildActivity(MainActivity.class).setup().get());
        View tip = ((View) empty.getParent()).findViewById(R.id.rl_tip);
        // The tip hides when the answer arrives, so GONE marks the end of the request even though
        // no rows come.
        waitUntil("NULL answer", () -> tip.getVisibility() == View.GONE);
        assertEquals(0, rows(empty));
        assertEquals(View.VISIBLE, ((View) empty.getParent()).findViewById(R.id.listview_empty_message).getVisibility());
        assertEquals(View.GONE, footer(empty).getVisibility());

        // the orders tab loads with the valid token; the stored one goes stale before the messages tab
        loggedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The token changes after setup but before the tab is clicked. Only the messages request
        // then carries the stale token.
        app.getSharedPreferences("Config", Context.MODE_PRIVATE).edit().putString("token", "token-old").commit();
        ListView stale = messages(main);
        // Exactly one toast is allowed, so the orders tab's earlier load must not have toasted.
        waitUntil("token toast", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("token验证失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(stale));
    }

    @Test
    public void failedFirstLoadOffersRetryWhichLoadsTheMessages() throws Exception {
        server.stop(); // the first load ends in a network error
        loggedIn();
        ListView list = messages(Robolectric.buildActivity(MainActivity.class).setup().get());
        View tip = ((View) list.getParent()).findViewById(R.id.rl_tip);
        View retry = tip.findViewById(R.id.btn_retry);
        // The retry button inside the tip becomes visible once the first load has failed.
        waitUntil("retry", () -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, tip.getVisibility());

        serve(); // the network is back
        retry.performClick();
        // After the retry, the tip hides as soon as the ten rows arrive.
        waitUntil("first page", () -> rows(list) == 10);
        assertEquals(View.GONE, tip.getVisibility());
    }

    @Test
    public void pushMessageInFrontShowsItsText() throws Exception {
        loggedIn();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The expected toast puts the message and the extras on separate lines, each ending in a
        // newline.
        push("新工单已派发", "{\"id\":\"5\"}");
        assertEquals("message : 新工单已派发\nextras : {\"id\":\"5\"}\n", ShadowToast.getTextOfLatestToast());

        main.pause(); // not in front: nothing is shown
        int shown = ShadowToast.shownToastCount();
        // Passing null extras leaves EXTRA_EXTRA out of the intent. The count is compared so that
        // no new toast may appear while paused.
        push("另一条", null);
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void pushAfterLogOutAndSecondLoginShowsOnce() throws Exception {
        // The count is taken after login, so only the receiver's toast is measured.
        ActivityController<MainActivity> first = logInAsWang(Robolectric.buildActivity(LoginActivity.class).setup().get());
        int shown = ShadowToast.shownToastCount();
        push("第一条", null);
        assertEquals(shown + 1, ShadowToast.shownToastCount());

        // 我的 → 更多设置 → 退出登录 finishes every screen, and Android then destroys them
        first.get().findViewById(R.id.ll_main_toolbar_menu_2).performClick();
        // Idling lets the personal tab come up before its settings row is clicked.
        idle();
        first.get().findViewById(R.id.rl_item_5).performClick();
        startNext(MoreActivity.class).findViewById(R.id.btn_logout).performClick();
        // Robolectric leaves the lifecycle to the test, so the first screen is driven to destroyed
        // here. The check after the second push allows exactly one new toast.
        first.pause().stop().destroy();

        // The logout started a LoginActivity. Logging in on it yields a second MainActivity.
        logInAsWang(startNext(LoginActivity.class));
        shown = ShadowToast.shownToastCount();
        push("第二条", null);
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        // With no extras, only the message line is shown.
        assertEquals("message : 第二条\n", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openedNotificationShowsMessageDetail() throws Exception {
        // A notification-opened broadcast that carries only a message. After idling, the detail
        // screen is the next activity started.
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, "请到二号车间领料"));
        idle();
        MessageDetailedActivity detail = startNext(MessageDetailedActivity.class);
        assertEquals("消息通知", text(detail.getWindow().getDecorView(), R.id.header_text_name));
        assertEquals("请到二号车间领料", detail.getIntent().getStringExtra(JPushInterface.EXTRA_MESSAGE));
    }

    /** Logs 王秀兰 in on the login screen and brings up the main screen it opens. */
    private ActivityController<MainActivity> logInAsWang(LoginActivity login) throws Exception {
        ((EditText) login.findViewById(R.id.edt_phone)).setText("13800000003");
        logIn(login, "654321");
        // Waiting on isFinishing lets the worker-thread login complete before the started intent
        // is read.
        waitUntil("login done", login::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Unlike startNext, this returns the controller, so a caller can later pause, stop and
        // destroy the screen.
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /** The push service's broadcast, to the app's manifest-declared receiver. */
    private void push(String message, String extras) {
        // setPackage limits the broadcast to the app's own package.
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_MESSAGE, message);
        if (extras != null) {
            intent.putExtra(JPushInterface.EXTRA_EXTRA, extras);
        }
        app.sendBroadcast(intent);
        // Idling runs the receiver and any toast it posts before the caller checks.
        idle();
    }

    /** Clicks the toolbar's second item and returns the messages tab's list. */
    private static ListView messages(MainActivity main) {
        main.findViewById(R.id.ll_main_toolbar_menu_1).performClick();
        idle();
        // The tab's fragment is found by its type among the activity's fragments.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment1) {
                return (ListView) f.getView().findViewById(R.id.xListView);
            }
        }
        throw new AssertionError("no messages tab");
    }

    private static int rows(ListView list) {
        // The adapter counts header and footer views too. Subtracting both leaves the message
        // rows, 0 for an empty list.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View row(ListView list, int i) {
        // Offsets past the headers so that index 0 is the first message. getView inflates a
        // detached row.
        return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
    }

    private static String message(ListView list, int i) {
        return text(row(list, i), R.id.tv_message_item_message);
    }

    private static View footer(ListView list) {
        ListAdapter a = list.getAdapter();
        // The last adapter position is the footer, and its content view is what gets clicked and
        // checked.
        return a.getView(a.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
