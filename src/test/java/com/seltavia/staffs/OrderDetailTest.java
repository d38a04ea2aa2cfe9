/*
 * Checks the order detail screen, its process rows, feedback and attachment download against the
 * server's seed orders. A test reaches the detail in one of two ways. It either pages the orders
 * tab's underway list with load-more until a process's row appears and taps it, or it starts
 * OrderDetailedActivity directly with the three extras a row sends. The screen loads on worker
 * threads, so checks wait on the main looper; pictures come through Picasso and also need the
 * looper's paused clock advanced. Static helpers read text from process and feedback rows, and
 * find walks a view tree for a widget of a given class.
 */
package com.seltavia.staffs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.polites.android.GestureImageView;
import com.seltavia.staffs.activity.DownloadActivity;
import com.seltavia.staffs.activity.MainActivity;
import com.seltavia.staffs.activity.OrderDetailedActivity;
import com.seltavia.staffs.activity.OrderFragment0;
import com.seltavia.staffs.bean.OrderBean;
import com.seltavia.staffs.util.HttpUtils;
import com.seltavia.staffs.view.BlankView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The order detail, its processes, feedback and attachment download. */
public class OrderDetailTest extends AppTestBase {

    @Test
    public void underwayRowOpensDetailWithFieldsPicturesAndFiles() throws Exception {
        OrderDetailedActivity d = openFromList("1");
        // The title is used as the sign that the worker-thread detail load has filled the fields.
        waitUntil("detail", () -> "不锈钢管道加工".equals(text(d, R.id.tv_order_gd)));
        assertEquals("SC2403001", text(d, R.id.tv_order_number));
        assertEquals("2024-03-01 09:00:00", text(d, R.id.tv_order_cdsj));
        assertEquals("是", text(d, R.id.tv_order_jj));
        // The expected value is formatted with the same pattern and default zone, so the check
        // holds in any JVM time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(1712826000000L)),
                text(d, R.id.tv_delivery_time));
        // Five fields are joined with '|' so that one assertion shows them all.
        assertEquals("按图纸加工，数量10件|注意安全|法兰连接|DN100|焊缝打磨平整", text(d, R.id.tv_order_bz) + "|"
                + text(d, R.id.tv_order_remark) + "|" + text(d, R.id.tv_style) + "|" + text(d, R.id.tv_spec) + "|"
                + text(d, R.id.tv_requirement));
        assertEquals("不锈钢无缝管|304", text(d, R.id.pipeName) + "|" + text(d, R.id.pipeStyle));
        // rows joins each name and value with a trailing space. The unilateral section starts at
        // child 1, so its first child is skipped.
        assertEquals("外径108mm 壁厚4mm 长度6m ", rows(d.findViewById(R.id.pipeSpec), 0));
        assertEquals("单边长度1.2m 单边数量4 ", rows(d.findViewById(R.id.unilateral), 1));
        ViewGroup pics = d.findViewById(R.id.picArea);
        assertEquals(2, pics.getChildCount());
        // A drawable appears only once Picasso has delivered the picture, and both pictures must
        // have one.
        picassoWait("pictures", () -> ((ImageView) pics.getChildAt(0)).getDrawable() != null
                && ((ImageView) pics.getChildAt(1)).getDrawable() != null);
        ViewGroup files = d.findViewById(R.id.ll_order_fj);
        assertEquals(View.VISIBLE, d.findViewById(R.id.rl_orderfj).getVisibility());
        int[] icons = new int[files.getChildCount()];
        for (int i = 0; i < icons.length; i++) {
            // Robolectric's drawable shadow records the resource each icon was created from, which
            // identifies the button's icon.
            icons[i] = shadowOf(((ImageButton) files.getChildAt(i)).getDrawable()).getCreatedFromResId();
        }
        // Order 1 has three attachments, and three buttons must match these icons in this order.
        assertArrayEquals(new int[] {R.drawable.wor, R.drawable.xls, R.drawable.rar}, icons);
    }

    @Test
    public void pictureOnlyOrderZoomsAndOrderWithoutAttachmentShowsBlank() throws Exception {
        OrderDetailedActivity d = detail("9", "3", "3"); // order 3: one picture, no file
        ViewGroup pics = d.findViewById(R.id.picArea);
        picassoWait("picture", () -> ((ImageView) pics.getChildAt(0)).getDrawable() != null);
        assertEquals(1, pics.getChildCount());
        assertEquals("否", text(d, R.id.tv_order_jj));
        assertNoFiles(d);
        // Clicking the picture opens a zoom dialog. Its GestureImageView is found by type, and its
        // picture loads through Picasso as well.
        pics.getChildAt(0).performClick();
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom.isShowing());
        GestureImageView big = find(zoom.getWindow().getDecorView(), GestureImageView.class);
        picassoWait("zoomed picture", () -> big.getDrawable() != null);

        OrderDetailedActivity empty = detail("11", "4", "1"); // order 4: no attachment, pipe or unilateral
        waitUntil("order 4", () -> "钢结构平台".equals(text(empty, R.id.tv_order_gd)));
        assertNoFiles(empty);
        ViewGroup blank = empty.findViewById(R.id.picArea);
        // With no pictures, the area holds a single BlankView.
        assertEquals(1, blank.getChildCount());
        assertTrue(blank.getChildAt(0) instanceof BlankView);
        assertEquals(View.GONE, empty.findViewById(R.id.tv_pipe).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.unilateral).getVisibility());
    }

    @Test
    public void ownInProgressProcessIsCancelledAndCompleted() throws Exception {
        // Process 26 belongs to order 7, which has four processes.
        OrderDetailedActivity d = openFromList("26");
        ListView lv = processes(d, 4);
        // order 7: 25 组装 and 26 检验 in progress, 27 调试 in feedback, 28 下料 done, all user 1's
        assertEquals("组装 张建国 进行中 30.00", process(lv, 0));
        // Buttons show on the first two rows, which are the user's own processes in progress, and
        // not on the feedback or done rows.
        assertTrue(actions(lv, 0) && actions(lv, 1));
        assertFalse(actions(lv, 2) || actions(lv, 3));
        assertEquals("已完成", text(lv.getChildAt(3), R.id.tv_order_process_item_status));

        lv.getChildAt(0).findViewById(R.id.btn_order_process_item_cancel).performClick();
        Dialog cancel = ShadowDialog.getLatestDialog();
        // The cancel dialog's field is found by type and given a reason before confirming.
        find(cancel.getWindow().getDecorView(), EditText.class).setText("缺少工装");
        cancel.findViewById(R.id.view_alert_positive).performClick();
        // The buttons are checked straight after the confirm, with no wait.
        assertFalse(actions(lv, 0));
        lv.getChildAt(1).findViewById(R.id.btn_order_process_item_complete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.view_alert_positive).performClick();
        // Completing drops the row, so four children become three.
        waitUntil("row removed", () -> lv.getChildCount() == 3);

        // A fresh detail reloads from the server. It shows both final states, and neither row
        // keeps its buttons.
        OrderDetailedActivity again = detail("26", "7", "1");
        ListView lv2 = processes(again, 4);
        assertEquals("已取消 已完成", text(lv2.getChildAt(0), R.id.tv_order_process_item_status) + " "
                + text(lv2.getChildAt(1), R.id.tv_order_process_item_status));
        assertFalse(actions(lv2, 0) || actions(lv2, 1));
    }

    @Test
    public void completeKeepsAProcessRowTheServerDidNotComplete() throws Exception {
        ListView lv = processes(detail("26", "7", "1"), 4);
        // 25 is canceled on another device meanwhile: the server completes nothing
        HttpUtils.get(server.getBase() + "/cancel-process?uid=1&token=" + TOKEN + "&id=25");
        lv.getChildAt(0).findViewById(R.id.btn_order_process_item_complete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.view_alert_positive).performClick();
        // The adapter still holds four rows, checked right after the confirm.
        assertEquals(4, lv.getAdapter().getCount());
    }

    @Test
    public void processRowsShowOthersAndNotStarted() throws Exception {
        // Order 1 mixes an own process in progress, an own one in feedback, another worker's and
        // one not started. Only the first shows a commission.
        ListView lv = processes(detail("1", "1", "1"), 4);
        assertEquals("下料 张建国 进行中 30.00", process(lv, 0));
        assertTrue(actions(lv, 0));
        assertEquals("坡口 张建国 反馈中", process(lv, 1));
        assertEquals("焊接 王秀兰 进行中", process(lv, 2));
        assertEquals("酸洗 未开始 未开始", process(lv, 3));
        assertFalse(actions(lv, 1) || actions(lv, 2) || actions(lv, 3));
    }

    @Test
    public void feedbackIsCheckedSubmittedAndReloaded() throws Exception {
        OrderDetailedActivity d = openFromList("26");
        // Waiting for the four process rows lets the detail load finish before feedback is
        // checked.
        processes(d, 4);
        ListView lv = d.findViewById(R.id.lv_process_feedback);
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_feedback).getVisibility());
        d.findViewById(R.id.btn_feedback).performClick();
        // An empty field is refused with a toast.
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

        EditText field = d.findViewById(R.id.edt_feedback);
        // The spaces around the text are trimmed, as the reloaded row shows.
        field.setText(" 检验工装缺失 ");
        d.findViewById(R.id.btn_feedback).performClick();
        waitUntil("reloaded feedback", () -> lv.getChildCount() == 1);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // On success the field is cleared. The list reloads with one entry that has no reply yet.
        assertEquals("", field.getText().toString());
        assertEquals("检验工装缺失 管理员暂未回复", feedback(lv, 0));
    }

    @Test
    public void feedbackThatCannotReachTheServerSaysSoAndClosesItsDialog() throws Exception {
        OrderDetailedActivity d = detail("26", "7", "1");
        processes(d, 4);
        // The server is stopped after the detail loaded, so only the feedback request fails.
        server.stop();
        ((EditText) d.findViewById(R.id.edt_feedback)).setText("检验工装缺失");
        d.findViewById(R.id.btn_feedback).performClick();
        waitUntil("failure toast", () -> "提交失败".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog, read straight from the activity's field, must be dismissed on
        // failure too.
        assertFalse(d.mProgressDialog.isShowing());
    }

    @Test
    public void feedbackShowsRepliesAndCompletedProcessHidesForm() throws Exception {
        // Process 2 of order 1 already has two feedback entries, one answered and one not.
        OrderDetailedActivity d = detail("2", "1", "2");
        ListView lv = d.findViewById(R.id.lv_process_feedback);
        waitUntil("feedback", () -> lv.getChildCount() == 2);
        assertEquals("坡口角度与图纸不符 已通知技术部修改图纸", feedback(lv, 0));
        assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.tv_order_process_feedback_item_replytime).getVisibility());
        assertEquals("请确认坡口尺寸 管理员暂未回复", feedback(lv, 1));
        // The reply time shows only for the answered entry.
        assertEquals(View.GONE, lv.getChildAt(1).findViewById(R.id.tv_order_process_feedback_item_replytime).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_feedback).getVisibility());

        OrderDetailedActivity done = detail("9", "3", "3");
        // Opened with status 3, the form is hidden at once, with no wait.
        assertEquals(View.GONE, done.findViewById(R.id.ll_feedback).getVisibility());
    }

    @Test
    public void fileButtonDownloadsAttachmentAndOpensIt() throws Exception {
        OrderDetailedActivity d = openFromList("1");
        ViewGroup files = d.findViewById(R.id.ll_order_fj);
        waitUntil("file buttons", () -> files.getChildCount() == 3);
        // The first button is order 1's PDF drawing.
        files.getChildAt(0).performClick();
        DownloadActivity dl = startNext(DownloadActivity.class);
        String name = dl.getIntent().getStringExtra("dlname");
        // dlname is a random name plus the extension, so only its ending is checked.
        assertTrue(name, name.endsWith(".pdf"));
        File saved = new File(dl.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        waitUntil("download", () -> text(dl, R.id.tv_download_state).equals("下载完成：" + saved.getAbsolutePath()));
        // The saved bytes must equal the file the server serves.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/attachment/drawing.pdf")),
                Files.readAllBytes(saved.toPath()));

        dl.findViewById(R.id.btn_download_open).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer gets a content URI from the app's FileProvider with a read grant, not a file
        // path.
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.seltavia.staffs.fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void missingFileFailsAndFetchedFileIsReused() throws Exception {
        // A file the server lacks leaves the downloads folder empty and the open button disabled.
        DownloadActivity missing = download("nofile.pdf", "1-9");
        waitUntil("failure", () -> "下载失败".equals(text(missing, R.id.tv_download_state)));
        assertEquals(0, missing.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).list().length);
        assertFalse(missing.findViewById(R.id.btn_download_open).isEnabled());

        DownloadActivity first = download("parts.xls", "1-3");
        waitUntil("download", () -> text(first, R.id.tv_download_state).startsWith("下载完成："));
        server.stop();
        // Each call makes a new random dlname, so with the server stopped, a matching done state
        // must come from the shared dlid.
        DownloadActivity again = download("parts.xls", "1-3");
        assertEquals(text(first, R.id.tv_download_state), text(again, R.id.tv_download_state));
        assertTrue(again.findViewById(R.id.btn_download_open).isEnabled());
    }

    // ---- helpers ----

    /** Logged in, the orders tab's underway list; loads pages until the process's row shows, taps it. */
    protected OrderDetailedActivity openFromList(String processId) throws Exception {
        loggedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OrderFragment0[] f = new OrderFragment0[1];
        // The one-element array lets the lambda store the fragment. The wait ends when rows exist
        // and the loading thread has ended.
        waitUntil("underway rows", () -> (f[0] = underway(main)) != null && f[0].mOrderAdapter.getCount() > 0
                && !f[0].myThread.isAlive());
        ListView list = f[0].mListView;
        int[] at = {-1};
        waitUntil("row of process " + processId, () -> {
            for (int i = 0; i < f[0].mOrderAdapter.getCount(); i++) {
                if (processId.equals(((OrderBean.OrderListBean) f[0].mOrderAdapter.getItem(i)).getId())) {
                    // ListView positions count header views, so their number is added.
                    at[0] = i + list.getHeaderViewsCount();
                    return true;
                }
            }
            // Load-more is clicked only when no load is running, so pages are asked for one at a
            // time until the row turns up or the deadline fails the wait.
            if (!f[0].myThread.isAlive()) {
                list.findViewById(R.id.xlistview_footer_content).performClick(); // 查看更多
            }
            return false;
        });
        // getChildAt covers only laid-out rows, counted from the first visible one. So the list is
        // scrolled there and the wait lasts until the row is on screen.
        list.setSelection(at[0]);
        waitUntil("row laid out", () -> at[0] >= list.getFirstVisiblePosition() && at[0] <= list.getLastVisiblePosition());
        list.getChildAt(at[0] - list.getFirstVisiblePosition()).findViewById(R.id.rl_order_item).performClick();
        return startNext(OrderDetailedActivity.class);
    }

    /** The detail as a row starts it. */
    protected OrderDetailedActivity detail(String id, String workorderid, String status) {
        loggedIn();
        Intent i = new Intent(app, OrderDetailedActivity.class).putExtra("id", id)
                .putExtra("workorderid", workorderid).putExtra("status", status);
        return Robolectric.buildActivity(OrderDetailedActivity.class, i).setup().get();
    }

    /** DownloadActivity with the extras a file button of order 1 sends. */
    protected DownloadActivity download(String file, String dlid) {
        // Builds the same extras a file button sends, each time with a fresh random name.
        String ext = OrderDetailedActivity.getExtensionName(file);
        Intent i = new Intent(app, DownloadActivity.class)
                .putExtra("dlurl", AppManager.getImageAttUrl() + "attachment/" + file)
                .putExtra("dlname", OrderDetailedActivity.getRandomFileName() + "." + ext)
                .putExtra("dlext", ext).putExtra("dlid", dlid);
        return Robolectric.buildActivity(DownloadActivity.class, i).setup().get();
    }

    /**
     * waitUntil that also moves the main looper's clock: Picasso's dispatcher batches its results
     * with a 200 ms delay on its own looper, which runs only as the paused clock advances.
     */
    protected static void picassoWait(String what, Callable<Boolean> condition) throws Exception {
        waitUntil(what, () -> {
            // Each poll moves the paused clock 100 ms, so Picasso's 200 ms batch fires within two
            // polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    protected static ListView processes(Activity d, int n) throws Exception {
        ListView lv = d.findViewById(R.id.lv_process);
        // Waiting for the child count rather than the adapter count means the rows are laid out
        // before the helpers read them by index.
        waitUntil(n + " processes", () -> lv.getChildCount() == n);
        return lv;
    }

    /** process, worker, state and (when shown) commission of a process row */
    protected static String process(ListView lv, int i) {
        View row = lv.getChildAt(i);
        String s = text(row, R.id.tv_order_process_item_process) + " " + text(row, R.id.tv_order_process_item_name)
                + " " + text(row, R.id.tv_order_process_item_status);
        // The commission is appended only when its row part is visible, so rows of other workers
        // or without a commission end after the state.
        return row.findViewById(R.id.rl_commission).getVisibility() == View.VISIBLE
                ? s + " " + text(row, R.id.tv_order_process_item_commission) : s;
    }

    protected static boolean actions(ListView lv, int i) {
        return lv.getChildAt(i).findViewById(R.id.rl_order_process_item_btn).getVisibility() == View.VISIBLE;
    }

    protected static String feedback(ListView lv, int i) {
        View row = lv.getChildAt(i);
        return text(row, R.id.tv_order_process_feedback_item_feedback) + " "
                + text(row, R.id.tv_order_process_feedback_item_reply);
    }

    protected static void assertNoFiles(Activity d) {
        ViewGroup files = d.findViewById(R.id.ll_order_fj);
        assertEquals(1, files.getChildCount());
        assertEquals("没有附件", ((TextView) files.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, d.findViewById(R.id.rl_orderfj).getVisibility());
    }

    /** name+value of each two-text row from index from on, space-separated */
    protected static String rows(ViewGroup g, int from) {
        StringBuilder s = new StringBuilder();
        for (int i = from; i < g.getChildCount(); i++) {
            // Each row must hold a name TextView then a value TextView. Any other child breaks the
            // cast.
            ViewGroup row = (ViewGroup) g.getChildAt(i);
            s.append(((TextView) row.getChildAt(0)).getText()).append(((TextView) row.getChildAt(1)).getText()).append(' ');
        }
        return s.toString();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static <T extends View> T find(View v, Class<T> cls) {
        // Searches depth-first, root included, and returns the first view of the class, or null
        // when none matches.
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
