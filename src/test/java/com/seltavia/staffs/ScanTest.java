/*
 * Drives the scan and new-work-order flows end to end under Robolectric. One header button of the
 * orders tab leads, through a camera permission request, to the scanner; the other leads to the
 * number entry screen; both end on the result screen, whose message dialog shows the order's next
 * process. The scanner is fed synthetic NV21 preview frames carrying a QR code drawn with ZXing.
 * The permission request is answered by calling the activity's result callback, and dialogs and
 * toasts are read through Robolectric shadows. Each click helper idles afterwards, so posted work
 * has run before the next assertion.
 */
package com.seltavia.staffs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.seltavia.staffs.activity.AddOrderActivity;
import com.seltavia.staffs.activity.Fragment0;
import com.seltavia.staffs.activity.MainActivity;
import com.seltavia.staffs.activity.OrderFragment0;
import com.seltavia.staffs.activity.ScanActivity;
import com.seltavia.staffs.activity.ScanResultActivity;
import com.seltavia.staffs.bean.OrderBean;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Scanning, the new work order by number, adding the order's next process. */
public class ScanTest extends AppTestBase {

    @Test
    public void headerScanAsksCameraThenReadsQrCodeOfOrderNumber() throws Exception {
        MainActivity main = main();
        // On the orders tab, clicking header_btn_back is what starts the camera permission request
        // that answerPermission then checks.
        click(header(main), R.id.header_btn_back);
        answerPermission(main, PackageManager.PERMISSION_GRANTED);
        ScanActivity scan = startNext(ScanActivity.class);
        assertEquals("扫一扫", text(scan.findViewById(R.id.header_text_name)));

        // the system creates the preview surface; the scanner shows the camera on it
        SurfaceHolder holder = ((SurfaceView) scan.findViewById(R.id.sv_scan)).getHolder();
        // The fake surface holder does not call its callbacks, so surfaceCreated is called by hand
        // on every registered one; after that, mCamera must hold an open camera previewing into
        // this holder.
        for (SurfaceHolder.Callback c : shadowOf((SurfaceView) scan.findViewById(R.id.sv_scan))
                .getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
        }
        // Reads the private field by name through reflection, so renaming mCamera in ScanActivity
        // breaks this test.
        Field f = ScanActivity.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        Camera opened = (Camera) f.get(scan);
        ShadowCamera camera = shadowOf(opened);
        assertTrue(camera.isPreviewing());
        assertEquals(holder, camera.getPreviewDisplay());

        // Frames are built at the camera's own preview size so the decoder reads them with the
        // dimensions it expects.
        Camera.Size size = opened.getParameters().getPreviewSize();
        // A plain grey frame decodes to nothing, so no activity may start and the scanner stays
        // open.
        camera.invokePreviewCallback(frame(size.width, size.height, null)); // nothing to read yet
        assertNull(shadowOf(app).getNextStartedActivity());
        // A frame with a readable code must finish the scanner and pass the decoded text on as the
        // "number" extra.
        camera.invokePreviewCallback(frame(size.width, size.height, "SC2403002"));
        assertTrue(scan.isFinishing());
        ScanResultActivity result = startNext(ScanResultActivity.class);
        assertEquals("SC2403002", result.getIntent().getStringExtra("number"));
        assertEquals("焊接", dialogMsg());
    }

    @Test
    public void cameraDeniedAsksToEnableItByHandGrantedOpensScannerAtOnce() throws Exception {
        MainActivity main = main();
        click(header(main), R.id.header_btn_back);
        answerPermission(main, PackageManager.PERMISSION_DENIED);
        assertEquals("请手动开启相机权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // With CAMERA already granted to the app, the second click skips the request and starts
        // the scanner directly, with no answerPermission step.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(header(main), R.id.header_btn_back);
        startNext(ScanActivity.class);
    }

    @Test
    public void newWorkOrderByNumberAddsNextProcessWhichThenShowsUnderway() throws Exception {
        click(header(main()), R.id.header_btn_right);
        ScanResultActivity result = typeNumber(startNext(AddOrderActivity.class), "SC2403002");
        assertEquals("SC2403002", result.getIntent().getStringExtra("number"));
        assertEquals("焊接", dialogMsg());
        assertEquals("添加工序", text(dialogView(R.id.view_alert_title)));
        // The positive button adds the process; the confirmation dialog that follows is closed
        // with its negative button, which must also finish the result screen.
        click(ShadowDialog.getLatestDialog(), R.id.view_alert_positive);
        assertEquals("添加成功", dialogMsg());
        click(ShadowDialog.getLatestDialog(), R.id.view_alert_negative);
        assertTrue(result.isFinishing());

        // the underway list, newest first, now starts with it
        OrderFragment0 underway = underway(main());
        // getAdapter returns the header-wrapping adapter when the list has header views, so its
        // count and positions include them, and the first data row sits at getHeaderViewsCount().
        waitUntil("underway list", () -> underway.mListView.getAdapter().getCount() > 2);
        ListAdapter rows = underway.mListView.getAdapter();
        int first = underway.mListView.getHeaderViewsCount();
        View row = rows.getView(first, null, underway.mListView);
        assertEquals("焊接", text(row.findViewById(R.id.tv_order_item_process)));
        // The newly added entry is expected to come back from the server with id "6".
        assertEquals("6", ((OrderBean.OrderListBean) rows.getItem(first)).getId());
    }

    @Test
    public void orderWithoutAddableProcessShowsServerText() throws Exception {
        String[][] cases = {
                {"SC2403001", "您已开始该工单的工序：下料"}, // a process of the user's in progress
                {"SC2403003", "该工单的工序已全部被领取"}, // no free process left
                {"NOPE", "没有找到该工单"}};
        for (String[] c : cases) {
            typeNumber(addOrder(), c[0]);
            // The number is passed as the assertion message so a failure names its case; a hidden
            // positive button means nothing can be added.
            assertEquals(c[0], c[1], dialogMsg());
            assertEquals(View.GONE, dialogView(R.id.view_alert_positive).getVisibility());
        }
    }

    @Test
    public void blankNumberSendsNothingAndNoServerAsksToScanAgain() throws Exception {
        server.stop(); // a request would now end in 请重新扫描
        // The server is already down, so if a blank number sent a request it would end in a
        // dialog; the toast, the absent dialog and the unfinished screen show that it is refused
        // before sending.
        ScanResultActivity blank = typeNumber(addOrder(), "  ");
        assertEquals("请输入生产单号", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(blank.isFinishing());

        // The same stopped server does turn a real number into the retry message.
        typeNumber(addOrder(), "SC2403002");
        assertEquals("请重新扫描", dialogMsg());
    }

    private MainActivity main() {
        loggedIn();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View header(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment0) {
                return f.getView();
            }
        }
        throw new AssertionError("no orders tab");
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /** Answers the camera request the orders tab made, as the system does, through the activity. */
    private void answerPermission(MainActivity main, int grant) {
        // Only the last request is inspected, and it must ask for CAMERA and nothing else.
        ShadowActivity.PermissionsRequest req = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(req.requestedPermissions));
        // the system's permission screen
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        // One grant value is passed because exactly one permission was requested.
        main.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {grant});
        idle();
    }

    private AddOrderActivity addOrder() {
        loggedIn();
        return Robolectric.buildActivity(AddOrderActivity.class).setup().get();
    }

    /** On the new work order screen: types the number and opens the result screen. */
    private ScanResultActivity typeNumber(AddOrderActivity add, String number) {
        // The title check first confirms that the number entry screen is the one being driven.
        assertEquals("新建工单", text(add.findViewById(R.id.header_text_name)));
        ((EditText) add.findViewById(R.id.edt_add_order_number)).setText(number);
        // The button is looked up from the decor view because click searches below a given root
        // view.
        click(add.getWindow().getDecorView(), R.id.btn_add_order);
        return startNext(ScanResultActivity.class);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Waits for the app's message dialog (the progress dialog shows before it) and returns its text. */
    private static String dialogMsg() throws Exception {
        // The progress dialog shows first but has no view_alert_msg, so waiting for that view
        // skips past it to the app's message dialog.
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog().isShowing()
                && dialogView(R.id.view_alert_msg) != null);
        return text(dialogView(R.id.view_alert_msg));
    }

    /** An NV21 preview frame: grey, or with a QR code of the text painted into its Y plane. */
    private static byte[] frame(int w, int h, String text) throws Exception {
        // NV21 holds a full-size Y plane of w*h bytes followed by interleaved V/U samples at
        // quarter resolution, which gives w*h*3/2 in total; 640x480 gives 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        // 128 in every byte is mid grey in luma and neutral in chroma.
        Arrays.fill(nv21, (byte) 128);
        if (text != null) {
            // The code is square and leaves 20 pixels on each side of the shorter edge: with
            // 640x480, side is 440, left is 100 and top is 20.
            int side = Math.min(w, h) - 40;
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            int left = (w - side) / 2;
            int top = (h - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    // Only the Y plane is written, dark modules as 0 and light ones as 255, so the
                    // chroma bytes stay neutral.
                    nv21[(top + y) * w + left + x] = qr.get(x, y) ? (byte) 0 : (byte) 255;
                }
            }
        }
        return nv21;
    }
}
