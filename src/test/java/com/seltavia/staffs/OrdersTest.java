/*
 * Drives MainActivity's four order tabs and OrderSearchActivity end to end against the test
 * server, checking which process ids each list holds after loads, pull-downs, batch actions,
 * per-row completion and searches. Each test begins with startMain, which waits for every tab's
 * first page so that later checks start from a settled state; the screen and main fields keep that
 * activity for the list and radio helpers. Changes made "on another device" are sent straight to
 * the server with HttpUtils. waitRows polls until the adapter's ids and the ListView's count both
 * match the expected order. Helpers that touch a row or footer first scroll with setSelection and
 * run idle so the view is laid out.
 */
package com.seltavia.staffs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seltavia.staffs.activity.MainActivity;
import com.seltavia.staffs.activity.OrderSearchActivity;
import com.seltavia.staffs.bean.OrderBean;
import com.seltavia.staffs.util.HttpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Work orders: Fragment0's four order tabs, batch actions, row completion, search. */
public class OrdersTest extends AppTestBase {

    /** User 1's underway processes, newest first: page 1 of 10, then page 2 (seed.json). */
    private static final String[] UNDERWAY = {"26", "25", "21", "17", "20", "16", "13", "15", "12", "11"};

    /**
     * Kept so a test can pause, stop and destroy this screen itself; it is set by startMain.
     */
    private ActivityController<MainActivity> screen;
    /**
     * The activity the list and radio helpers search, so they only work after startMain has run.
     */
    private MainActivity main;

    @Test
    public void orderTabsListEachStatePageByPageAndRadiosFollowThePager() throws Exception {
        ListView underway = startMain();
        assertEquals(View.VISIBLE, footer(underway).getVisibility()); // a full page: more to load
        assertEquals(View.GONE, main.findViewById(R.id.listview_empty).getVisibility());
        // Load-more appends page 2 after page 1, so the expected order is the ten UNDERWAY ids
        // followed by page 2's ids.
        footer(underway).performClick();
        waitRows(underway, concat(UNDERWAY, "1", "22")); // page 2 is short: it ends the list
        assertEquals(View.GONE, footer(underway).getVisibility());

        ViewPager pager = main.findViewById(R.id.pager);
        // The binding works both ways: clicking a radio moves the pager here, and moving the pager
        // checks the matching radio below.
        radio(R.id.radio1).performClick();
        assertEquals(1, pager.getCurrentItem());
        waitRows(list(R.id.xListView1), "27", "2");
        pager.setCurrentItem(2); // a swipe
        assertTrue(radio(R.id.radio2).isChecked());
        waitRows(list(R.id.xListView2), "28", "23", "18", "14", "9", "34", "33", "32", "31", "30");
        radio(R.id.radio3).performClick();
        assertEquals(3, pager.getCurrentItem());
        // The radios are exclusive, so checking radio3 must clear radio2.
        assertTrue(!radio(R.id.radio2).isChecked());
        waitRows(list(R.id.xListView3), "24", "19");
        pager.setCurrentItem(0);
        assertTrue(radio(R.id.radio0).isChecked());
    }

    @Test
    public void underwayTabReloadsOnPullDownAndWhenShownAgainAndTellsAStaleToken() throws Exception {
        ListView underway = startMain();
        // another device completes processes; the tab shows it on a pull-down ...
        HttpUtils.get(server.getBase() + "/complete-process?uid=1&token=" + TOKEN + "&id=26");
        // A pull-down reloads from page 1, not from the current position: with 26 gone the ten-row
        // page is UNDERWAY[1..9] followed by "1", the first id of the old page 2.
        pullDown(underway);
        waitRows(underway, concat(Arrays.copyOfRange(UNDERWAY, 1, 10), "1"));
        // ... and when it is shown again
        HttpUtils.get(server.getBase() + "/complete-process?uid=1&token=" + TOKEN + "&id=25");
        // Switching to another tab and back reloads the underway tab; with 25 gone as well, page 1
        // still holds ten rows, UNDERWAY[2..9] plus "1" and "22".
        radio(R.id.radio1).performClick();
        radio(R.id.radio0).performClick();
        waitRows(underway, concat(Arrays.copyOfRange(UNDERWAY, 2, 10), "1", "22"));

        // From here on, every request carries a stale token.
        logInElsewhere();
        pullDown(underway);
        waitUntil("token toast", () -> "token验证失败".equals(ShadowToast.getTextOfLatestToast()));
        // On the token failure the tab drops its rows rather than keeping the old ones, so the
        // empty view appears.
        waitRows(underway);
        assertEquals(View.VISIBLE, main.findViewById(R.id.listview_empty).getVisibility());
    }

    @Test
    public void batchCompleteMovesTheCheckedRowsToTheCompletedTab() throws Exception {
        ListView underway = startMain();
        // Rows 0 and 1 are 26 and 25; the batch button then acts on both.
        row(underway, 0).findViewById(R.id.check_box_choose).performClick();
        row(underway, 1).findViewById(R.id.check_box_choose).performClick();
        main.findViewById(R.id.proccessAll).performClick();
        // After the batch the tab reloads its first page, which now reaches "22" because two rows
        // have left.
        waitRows(underway, concat(Arrays.copyOfRange(UNDERWAY, 2, 10), "1", "22"));
        assertTrue(ShadowToast.showedToast("处理成功"));

        radio(R.id.radio2).performClick();
        // The completed tab puts 26 and 25 in front of its former first rows, and its first page
        // still holds ten, so 31 and 30 drop to page 2.
        waitRows(list(R.id.xListView2), "26", "25", "28", "23", "18", "14", "9", "34", "33", "32");
    }

    @Test
    public void batchActionsNeedACheckedRowAndAllChosenCancelEmptiesTheTab() throws Exception {
        ListView underway = startMain();
        // With nothing checked, each batch button only shows the toast.
        main.findViewById(R.id.proccessAll).performClick();
        assertEquals("请选择记录", ShadowToast.getTextOfLatestToast());
        // Clears the toast so the second assertion cannot pass on the first button's toast.
        ShadowToast.reset();
        main.findViewById(R.id.cancelAll).performClick();
        assertEquals("请选择记录", ShadowToast.getTextOfLatestToast());

        // All twelve rows are loaded first so that allChoose covers every underway process.
        footer(underway).performClick();
        waitRows(underway, concat(UNDERWAY, "1", "22"));
        main.findViewById(R.id.allChoose).performClick();
        main.findViewById(R.id.cancelAll).performClick();
        waitRows(underway); // the refresh finds none left: the empty view shows
        assertTrue(ShadowToast.showedToast("取消成功"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.listview_empty).getVisibility());

        radio(R.id.radio3).performClick();
        ListView canceled = list(R.id.xListView3);
        // The canceled tab lists its two older rows, then the twelve newly canceled ones in
        // underway order; its first page stops after ten (at 15).
        waitRows(canceled, "24", "19", "26", "25", "21", "17", "20", "16", "13", "15");
        footer(canceled).performClick();
        // Page 2 brings the last four: 12, 11, 1 and 22.
        waitRows(canceled, "24", "19", "26", "25", "21", "17", "20", "16", "13", "15", "12", "11", "1", "22");
    }

    @Test
    public void batchActionsOnProcessesDoneElsewhereSayTheyFailed() throws Exception {
        ListView underway = startMain();
        // Three processes are completed in one call, their ids joined by dashes.
        HttpUtils.get(server.getBase() + "/complete-process?uid=1&token=" + TOKEN + "&id=26-25-21");
        // The list has not refreshed, so row 0 is still 26, which the server has already
        // completed.
        row(underway, 0).findViewById(R.id.check_box_choose).performClick();
        main.findViewById(R.id.cancelAll).performClick();
        waitRows(underway, concat(Arrays.copyOfRange(UNDERWAY, 3, 10), "1", "22")); // the refresh shows it
        assertEquals("取消失败", ShadowToast.getTextOfLatestToast());

        // Row 0 is now 17 after the refresh; it is completed on the server before the batch
        // process asks for it.
        HttpUtils.get(server.getBase() + "/complete-process?uid=1&token=" + TOKEN + "&id=17");
        row(underway, 0).findViewById(R.id.check_box_choose).performClick();
        main.findViewById(R.id.proccessAll).performClick();
        waitRows(underway, concat(Arrays.copyOfRange(UNDERWAY, 4, 10), "1", "22"));
        assertEquals("处理失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheScreenBeforeTheRepliesComeIsQuiet() throws Exception {
        ListView underway = startMain();
        row(underway, 0).findViewById(R.id.check_box_choose).performClick();
        logInElsewhere(); // every reply below says FAIL
        synchronized (server) { // it answers nothing until both screens are gone
            // A second MainActivity is built and destroyed at once, so its four tab loads wait at
            // the server behind the lock.
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy(); // four tab loads
            // This batch request also waits, and its screen is destroyed before the reply.
            main.findViewById(R.id.proccessAll).performClick();
            screen.pause().stop().destroy();
        }
        // Waits until no thread whose class name starts with the package's OrderFragment prefix is
        // alive, meaning every held request has returned.
        waitUntil("replies", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(MainActivity.class.getPackage().getName() + ".OrderFragment")));
        idle(); // their handlers run with the fragments gone
    }

    @Test
    public void confirmCompleteOnARowRemovesItAndTheServerCompletesIt() throws Exception {
        ListView underway = startMain();
        row(underway, 0).findViewById(R.id.btn_order_item_sure).performClick();
        latestDialog().findViewById(R.id.view_alert_negative).performClick(); // 取消 keeps the row
        // The negative button closes the dialog without a request, so the rows can be checked at
        // once.
        assertEquals(Arrays.asList(UNDERWAY), shown(underway));
        row(underway, 0).findViewById(R.id.btn_order_item_sure).performClick();
        Dialog dialog = latestDialog();
        assertEquals("确认完成", ((TextView) dialog.findViewById(R.id.view_alert_positive)).getText().toString());
        dialog.findViewById(R.id.view_alert_positive).performClick();
        // Only nine rows remain and no "1" is pulled in, so the row is removed from the local list
        // rather than by reloading the page.
        waitRows(underway, Arrays.copyOfRange(UNDERWAY, 1, 10));

        radio(R.id.radio2).performClick();
        // 26 now leads the completed tab, and 30 drops off its ten-row first page.
        waitRows(list(R.id.xListView2), "26", "28", "23", "18", "14", "9", "34", "33", "32", "31");
    }

    @Test
    public void confirmCompleteKeepsARowTheServerDidNotComplete() throws Exception {
        ListView underway = startMain();
        // A second screen, searching for one order number, shows process 26 in another list.
        OrderSearchActivity search = Robolectric.buildActivity(OrderSearchActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.edt_order_number)).setText("SC2403007");
        search.findViewById(R.id.btn_submit).performClick();
        ListView found = search.findViewById(R.id.lv_order);
        waitRows(found, "27", "26", "25", "28");
        // 26 is canceled on another device meanwhile: the server completes nothing
        HttpUtils.get(server.getBase() + "/cancel-process?uid=1&token=" + TOKEN + "&id=26");
        // Row 0 is 26; because the server refuses to complete it, the row stays.
        row(underway, 0).findViewById(R.id.btn_order_item_sure).performClick();
        latestDialog().findViewById(R.id.view_alert_positive).performClick();
        assertEquals(Arrays.asList(UNDERWAY), shown(underway));
        // Row 1 of the search results is the same process 26, and the search list also keeps it.
        row(found, 1).findViewById(R.id.btn_order_item_sure).performClick();
        latestDialog().findViewById(R.id.view_alert_positive).performClick();
        assertEquals(Arrays.asList("27", "26", "25", "28"), shown(found));
    }

    @Test
    public void aCheckedRowStaysCheckedWhenItsViewShowsAnotherRow() throws Exception {
        ListView underway = startMain();
        row(underway, 0).findViewById(R.id.check_box_choose).performClick();
        // Each setSelection scrolls one row further, so the view that showed row 0 is reused for a
        // later row.
        for (int i = 1; i < 10; i++) {
            row(underway, i); // scrolled out row by row, its view is reused further down
        }
        main.findViewById(R.id.proccessAll).performClick();
        // Only 26 is completed (nine old rows plus "1" after the reload), so the checked state
        // follows the item, not the reused view.
        waitRows(underway, concat(Arrays.copyOfRange(UNDERWAY, 1, 10), "1"));
    }

    @Test
    public void searchTabOpensOneSearchThatFindsByNumberAndPickedDates() throws Exception {
        startMain();
        RadioButton radio4 = radio(R.id.radio4);
        long t = SystemClock.uptimeMillis();
        // A real down/up touch pair is sent instead of performClick, so the tab is tapped as a
        // finger would tap it.
        radio4.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        radio4.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        // The tap must have started the search screen, which startNext returns.
        OrderSearchActivity search = startNext(OrderSearchActivity.class);
        assertNull("one tap, one search screen", shadowOf(app).getNextStartedActivity());

        // The dates are 2024-03-12 and 2024-03-13; the field shows the month and day without zero
        // padding.
        pickDate(search, R.id.txt_starttime, 12);
        pickDate(search, R.id.txt_endtime, 13);
        assertEquals("2024-3-12", text(search, R.id.txt_starttime));
        assertEquals("2024-3-13", text(search, R.id.txt_endtime));
        ((EditText) search.findViewById(R.id.edt_order_number)).setText("SC2403");
        search.findViewById(R.id.btn_submit).performClick();
        ListView found = search.findViewById(R.id.lv_order);
        waitRows(found, "25", "21", "17", "20", "16", "13");
        assertEquals(View.VISIBLE, found.getVisibility());
        // When results arrive the list is shown and the rl_con view is hidden.
        assertEquals(View.GONE, search.findViewById(R.id.rl_con).getVisibility());

        // a found status-1 row completes through its own button too
        row(found, 0).findViewById(R.id.btn_order_item_sure).performClick();
        // Row 0 is 25, status 1; confirming it removes it from the results.
        latestDialog().findViewById(R.id.view_alert_positive).performClick();
        waitRows(found, "21", "17", "20", "16", "13");
        radio(R.id.radio2).performClick();
        waitRows(list(R.id.xListView2), "25", "28", "23", "18", "14", "9", "34", "33", "32", "31");
    }

    @Test
    public void searchWithoutConditionOrMatchSaysWhy() throws Exception {
        loggedIn();
        OrderSearchActivity search = Robolectric.buildActivity(OrderSearchActivity.class).setup().get();
        // An empty form is refused with a toast before any request, so the toast is checked at
        // once.
        search.findViewById(R.id.btn_submit).performClick();
        assertEquals("至少输入一项查询条件", ShadowToast.getTextOfLatestToast());

        ((EditText) search.findViewById(R.id.edt_order_number)).setText("XX");
        search.findViewById(R.id.btn_submit).performClick();
        // The no-match toast follows a server reply, so it is awaited; the result list stays
        // hidden.
        waitUntil("no-match toast", () -> "没有符合搜索条件的工单".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, search.findViewById(R.id.lv_order).getVisibility());
    }

    // ---- helpers ----

    /** MainActivity as a logged-in user sees it, each tab's first page in (the underway one returned). */
    private ListView startMain() throws Exception {
        // The stored login has to be in place before the activity is built and starts its loads.
        loggedIn();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        // The three other tabs only need some row beyond the header and footer; the underway tab
        // is then checked id by id.
        for (int id : new int[] {R.id.xListView1, R.id.xListView2, R.id.xListView3}) {
            final ListView tab = list(id);
            waitUntil("tab loaded", () -> tab.getCount() > tab.getHeaderViewsCount() + tab.getFooterViewsCount());
        }
        ListView underway = list(R.id.xListView);
        waitRows(underway, UNDERWAY);
        return underway;
    }

    /** The seed user logs in on another device: the stored token is stale. */
    private void logInElsewhere() throws Exception {
        Map<String, String> login = new HashMap<String, String>();
        login.put("phone", PHONE);
        login.put("pwd", PASSWORD);
        // A fresh login with the seed credentials, made outside the app.
        HttpUtils.post(server.getBase() + "/login", login);
    }

    private ListView list(int id) {
        return main.findViewById(id);
    }

    private RadioButton radio(int id) {
        return main.findViewById(id);
    }

    /** The process ids of the rows the list's adapter holds (header and footer left out). */
    private static List<String> shown(ListView list) {
        ListAdapter a = list.getAdapter();
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++) {
            Object item = a.getItem(i);
            // The wrapping adapter also returns header and footer items, so only OrderListBean
            // items are counted.
            if (item instanceof OrderBean.OrderListBean) {
                ids.add(((OrderBean.OrderListBean) item).getId());
            }
        }
        return ids;
    }

    /** Waits until the list shows these rows and has been told so (its count follows a notify). */
    private static void waitRows(final ListView list, String... ids) throws Exception {
        final List<String> want = Arrays.asList(ids);
        // Both parts must hold: for example, the ten UNDERWAY ids with one header and one footer
        // need a count of 12, not just the right adapter contents.
        waitUntil("rows " + want, () -> want.equals(shown(list))
                && list.getCount() == want.size() + list.getHeaderViewsCount() + list.getFooterViewsCount());
    }

    /** The row view of item i, scrolled into the laid-out list. */
    private static View row(ListView list, int i) {
        // Adapter positions include the header rows, so the item index is shifted by their count.
        int position = i + list.getHeaderViewsCount();
        list.setSelection(position);
        idle();
        // getChildAt counts only visible children: with item 9, one header and first visible
        // position 3, the child is 10 - 3 = 7.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The XListView's load-more footer, scrolled into view. */
    private static View footer(ListView list) {
        // The last adapter position is the footer; scrolling there and laying out makes its view
        // findable.
        list.setSelection(list.getCount() - 1);
        idle();
        return list.findViewById(R.id.xlistview_footer_content);
    }

    /** A finger drags the list down from its top well past the header's height and lets go. */
    private static void pullDown(ListView list) {
        // The drag must start with the list at its top, or it would scroll instead of pulling.
        list.setSelection(0);
        idle();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Nine moves in 50-pixel steps from y 60 to 460, with timestamps rising by the same
        // amounts, give a 450-pixel drag from the touch-down at y 10.
        for (int y = 60; y <= 460; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 460, 0));
    }

    private static Dialog latestDialog() {
        // Idle first, so a dialog shown by posted work is already the latest.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the date field's picker and sets March {day}, 2024. */
    private static void pickDate(OrderSearchActivity search, int field, int day) {
        search.findViewById(field).performClick();
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // Month 2 is March because DatePicker months count from 0.
        picker.updateDate(2024, 2, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(OrderSearchActivity search, int id) {
        // Trimmed so padding around the shown text does not affect comparisons.
        return ((TextView) search.findViewById(id)).getText().toString().trim();
    }

    /**
     * Builds a new array: head followed by tail, leaving both inputs unchanged.
     */
    private static String[] concat(String[] head, String... tail) {
        List<String> all = new ArrayList<String>(Arrays.asList(head));
        all.addAll(Arrays.asList(tail));
        return all.toArray(new String[0]);
    }
}
