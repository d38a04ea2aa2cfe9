/*
 * Tests the personal centre reached through MainActivity's third toolbar item and the screens its
 * rows open: the figures and avatar, the profile form in InfoActivity with its checks and saves,
 * IDCard rules, avatar capture or pick followed by crop, and the report screen with sending,
 * paging and network failure. Static helpers read views (trimmed text, an image's centre colour,
 * sheet items, list rows) and drive dialogs the way a user does, while personalCentre and row open
 * screens in the order a user would. Several tests hold the server's monitor while leaving a
 * screen, so its reply comes after destroy; they then run the main looper and pass if the reply's
 * handler runs without throwing.
 */
package com.seltavia.staffs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seltavia.staffs.activity.CommissionActivity;
import com.seltavia.staffs.activity.Fragment2;
import com.seltavia.staffs.activity.InfoActivity;
import com.seltavia.staffs.activity.MainActivity;
import com.seltavia.staffs.activity.MoreActivity;
import com.seltavia.staffs.activity.PwdActivity;
import com.seltavia.staffs.activity.RevelationActivity;
import com.seltavia.staffs.activity.RevelationActivityFragment0;
import com.seltavia.staffs.util.HttpUtils;
import com.seltavia.staffs.util.IDCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Extends AppTestBase, which supplies loggedIn, idle, waitUntil, startNext, server, app and the
 * seed credentials used below.
 */
public class PersonalTest extends AppTestBase {

	/** Seed avatar/1.png, one colour. */
	static final int BLUE = 0xFF3478C8;

	/** MainActivity of the stored login, its third toolbar item chosen: the personal centre. */
	static MainActivity personalCentre() {
		// The click switches fragments, and idle lets the switch and its first requests start.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.ll_main_toolbar_menu_2).performClick();
		idle();
		return main;
	}

	<T extends Activity> T row(MainActivity main, int row, Class<T> cls) {
		// Clicks the row and passes the started intent's screen, of class cls, from startNext back
		// to the caller.
		main.findViewById(row).performClick();
		return startNext(cls);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString().trim();
	}

	static String text(Activity a, int id) {
		// Searches the whole window through its decor view.
		return text(a.getWindow().getDecorView(), id);
	}

	/** The colour in the middle of the picture an ImageView shows. */
	static int shown(View v) {
		Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
		// Only the centre pixel is read, so one-colour pictures compare by a single int whatever
		// their size.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	static void waitToast(final String text) throws Exception {
		waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The item of the latest sheet (ActionSheetDialog / IosDialog) with that text. */
	static View sheetItem(String text) {
		// Matches items by their exact text and fails with that text if none matches.
		ViewGroup items = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.view_sheet_items);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (text.equals(((TextView) items.getChildAt(i)).getText().toString())) {
				return items.getChildAt(i);
			}
		}
		throw new AssertionError("no sheet item " + text);
	}

	/** Picks a date in the latest DatePickerDialog as the user does (month from 0). */
	static DatePickerDialog pick(int year, int month, int day) {
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month counts from 0, so pick(2000, 2, 5) sets March 5.
		d.updateDate(year, month, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return d;
	}

	/** An XListView's own adapter, inside the header/footer wrapper. */
	static ListAdapter rows(ListView list) {
		// Unwraps the XListView's header/footer wrapper, so the count and positions cover report
		// rows only.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The XListView footer's load-more, shown while more pages may exist. */
	static View loadMore(ListView list) {
		ListAdapter all = list.getAdapter();
		// The last position of the wrapper is the footer; a view is built for it with no view to
		// reuse.
		return all.getView(all.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content);
	}

	static String rowText(ListView list, int position, int id) {
		// Builds a fresh row view from the unwrapped adapter, so position 0 is the first report.
		return text(rows(list).getView(position, null, list), id);
	}

	@Test
	public void personalCentreShowsFiguresAvatarAndOpensItsRows() throws Exception {
		loggedIn();
		final MainActivity main = personalCentre();
		assertEquals("张建国", text(main, R.id.tv_name));
		// The figures arrive from the server, so the first one is awaited before the others are
		// read.
		waitUntil("figures", () -> "337.00".equals(text(main, R.id.tv_list_commission)));
		assertEquals("12", text(main, R.id.tv_list_underway));
		assertEquals("11", text(main, R.id.tv_list_previousprocess));
		waitUntil("avatar", () -> shown(main.findViewById(R.id.img_avatar)) == BLUE);
		int[] rows = { R.id.rl_item_1, R.id.rl_item_2, R.id.rl_item_3, R.id.rl_item_4, R.id.rl_item_5 };
		Class<?>[] opens = { CommissionActivity.class, RevelationActivity.class, InfoActivity.class,
				PwdActivity.class, MoreActivity.class };
		// Each row starts its own screen, taken here in row order.
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(opens[i].getName(), next.getComponent().getClassName());
			// Only the commission row passes the figure on, matching what is shown.
			if (i == 0) {
				assertEquals("337.00", next.getStringExtra("commission"));
			}
		}
	}

	@Test
	public void figuresAnsweredAfterTheScreenClosedShowNothing() throws Exception {
		loggedIn();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Handler figures;
		synchronized (server) { // the stand-in answers only once the screen is gone
			main.get().findViewById(R.id.ll_main_toolbar_menu_2).performClick();
			idle();
			// Fragment2's private handler is read by reflection; fragment 1 is the personal centre
			// shown after the toolbar click.
			Field f = Fragment2.class.getDeclaredField("myHandler");
			f.setAccessible(true);
			figures = (Handler) f.get((Fragment2) main.get().getSupportFragmentManager().getFragments().get(1));
			// Destroyed while the server is still held, so the reply can only come afterwards.
			main.pause().stop().destroy();
		}
		long deadline = System.currentTimeMillis() + 10000;
		// Polls for up to ten seconds until a message with what 1 (the reply) is queued on the
		// destroyed fragment's handler.
		while (!figures.hasMessages(1) && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertTrue("figures answered", figures.hasMessages(1));
		idle(); // the answer finds no view, and no crash follows
	}

	@Test
	public void profileIsFilledFromInfoAndSavesAChange() throws Exception {
		loggedIn();
		MainActivity main = personalCentre();
		final InfoActivity info = row(main, R.id.rl_item_3, InfoActivity.class);
		waitUntil("form", () -> "张建国".equals(text(info, R.id.edt_name)));
		// The stored gender selects the male radio.
		assertTrue(((CompoundButton) info.findViewById(R.id.maleGroupID)).isChecked());
		assertEquals("110101199005121230", text(info, R.id.edt_certificate));
		assertEquals("中国工商银行", text(info, R.id.txt_item_bank));
		assertEquals("6222020200112233445", text(info, R.id.edt_bank_number));
		assertEquals("焊工", text(info, R.id.tv_gx));
		assertEquals("138****0001", text(info, R.id.tv_zh));
		assertEquals("2018-03-01", text(info, R.id.tv_rz));
		assertEquals("1990-05-12", text(info, R.id.txt_item_birthday));
		waitUntil("avatar", () -> shown(info.findViewById(R.id.img_avatar)) == BLUE);

		// the birthday row opens the picker at the shown date; a new date is the change saved
		info.findViewById(R.id.txt_item_birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 4 means May, so the picker opens at the shown 1990-05-12.
		assertEquals(1990, picker.getDatePicker().getYear());
		assertEquals(4, picker.getDatePicker().getMonth());
		assertEquals(12, picker.getDatePicker().getDayOfMonth());
		pick(2000, 2, 5);
		// The new date is shown unpadded; once saved and reloaded, the same date comes back
		// zero-padded.
		assertEquals("2000-3-5", text(info, R.id.txt_item_birthday));
		info.findViewById(R.id.btn_edit).performClick();
		waitToast("修改成功");

		final InfoActivity next = row(main, R.id.rl_item_3, InfoActivity.class);
		waitUntil("saved birthday", () -> "2000-03-05".equals(text(next, R.id.txt_item_birthday)));
		// With nothing edited on the reopened form, saving is refused with a toast.
		next.findViewById(R.id.btn_edit).performClick();
		waitToast("请编辑内容后再提交");
	}

	@Test
	public void profileSaveChecksNameAndIdCard() throws Exception {
		loggedIn();
		final InfoActivity info = row(personalCentre(), R.id.rl_item_3, InfoActivity.class);
		waitUntil("form", () -> "张建国".equals(text(info, R.id.edt_name)));
		((TextView) info.findViewById(R.id.edt_name)).setText("  ");
		info.findViewById(R.id.btn_edit).performClick();
		// Both checks happen before any request, so their toasts are read at once.
		assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
		((TextView) info.findViewById(R.id.edt_name)).setText("张建国");
		((TextView) info.findViewById(R.id.edt_certificate)).setText("110101199005121231");
		info.findViewById(R.id.btn_edit).performClick();
		assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void idCardRules() {
		IDCard card = new IDCard();
		assertTrue(card.verify("110101199005121230"));
		assertTrue(card.verify("44030419850101003x")); // check digit X, either case
		assertTrue(card.verify("110101200002290018")); // leap day
		assertTrue(card.verify("110101190001010014")); // 1900, the earliest year
		String[] wrong = { "11010119900512123", "1101011990051212300", // length
				"11010119900A121230", // a letter among the first 17
				"110101199002301236", "110101190102290019", // no such day
				"11010118991231001X", "110101209912310015", // before 1900, in the future
				"110101199005121231" }; // check digit
		// Each wrong number is the assertion message, so a failure names the number that passed.
		for (String w : wrong) {
			assertFalse(w, card.verify(w));
		}
	}

	@Test
	public void profileBankSheetAndBirthdayPickerFillUnsetFields() throws Exception {
		// Writes a second seed user's login straight into the Config preferences instead of
		// calling loggedIn.
		app.getSharedPreferences("Config", Context.MODE_PRIVATE).edit().putString("uid", "3")
				.putString("token", "token-wang").putString("name", "王秀兰").commit();
		MainActivity main = personalCentre();
		final InfoActivity info = row(main, R.id.rl_item_3, InfoActivity.class);
		waitUntil("form", () -> "王秀兰".equals(text(info, R.id.edt_name)));
		assertTrue(((CompoundButton) info.findViewById(R.id.femaleGroupID)).isChecked());
		// With no bank or birthday stored, both fields show their prompt text.
		assertEquals("选择开户银行", text(info, R.id.txt_item_bank));
		assertEquals("选择出生日期", text(info, R.id.txt_item_birthday));

		info.findViewById(R.id.txt_item_bank).performClick();
		final ViewGroup banks = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.view_sheet_items);
		// The bank names load from the server after the sheet opens, so the four items are
		// awaited.
		waitUntil("banks", () -> banks.getChildCount() == 4);
		assertEquals("中国工商银行", ((TextView) banks.getChildAt(0)).getText().toString());
		assertEquals("中国银行", ((TextView) banks.getChildAt(3)).getText().toString());
		sheetItem("中国建设银行").performClick();
		assertEquals("中国建设银行", text(info, R.id.txt_item_bank));

		// no birthday yet: the picker starts at today
		info.findViewById(R.id.txt_item_birthday).performClick();
		assertEquals(Calendar.getInstance().get(Calendar.YEAR),
				((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getYear());
		// Month 7 is August, shown as 1995-8-20 and saved as 1995-08-20.
		pick(1995, 7, 20);
		assertEquals("1995-8-20", text(info, R.id.txt_item_birthday));
		info.findViewById(R.id.btn_edit).performClick();
		waitToast("修改成功");

		final InfoActivity next = row(main, R.id.rl_item_3, InfoActivity.class);
		waitUntil("saved", () -> "1995-08-20".equals(text(next, R.id.txt_item_birthday)));
		assertEquals("中国建设银行", text(next, R.id.txt_item_bank));
	}

	/** Writes a one-colour JPEG file as another app would; the colour it decodes to. */
	static int picture(File f, int colour) throws Exception {
		// A 120 by 120 picture, so pixel (60, 60) is its centre.
		Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// Returns the decoded colour rather than the given one, as JPEG compression can change it.
		return BitmapFactory.decodeFile(f.getPath()).getPixel(60, 60);
	}

	/** The colour of the picture behind a uri, read as another app reads it. */
	int read(Uri uri) throws Exception {
		// Reads through the content resolver as another app would, taking the centre pixel of a
		// 120-pixel picture.
		return BitmapFactory.decodeStream(app.getContentResolver().openInputStream(uri)).getPixel(60, 60);
	}

	static File external(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/** Profile of the seed user with an SD card mounted and the avatar sheet's item chosen. */
	InfoActivity avatarSheet(MainActivity main, String item) throws Exception {
		// The avatar flows need mounted external storage before the profile opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final InfoActivity info = row(main, R.id.rl_item_3, InfoActivity.class);
		// The seed avatar must be loaded before the tap, so the later colour checks compare
		// against the new picture.
		waitUntil("avatar", () -> shown(info.findViewById(R.id.img_avatar)) == BLUE);
		info.findViewById(R.id.img_avatar).performClick();
		sheetItem(item).performClick();
		return info;
	}

	/** Answers the crop intent as the crop app does: the picture written to its output. */
	static int crop(InfoActivity info, IntentForResult crop) throws Exception {
		// The crop output must be HPKJ/crop_avatar.jpg in external storage; a picture in a second
		// colour is written there before the result is returned.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(external("HPKJ/crop_avatar.jpg").getPath(), out.getPath());
		int colour = picture(new File(out.getPath()), 0xFFC83C3C);
		// The result carries no data: the screen must read the cropped file from the output path
		// it chose.
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, null);
		assertEquals(colour, shown(info.findViewById(R.id.img_avatar)));
		return colour;
	}

	@Test
	public void avatarFromCameraIsCroppedUploadedAndShownNextTime() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
		loggedIn();
		MainActivity main = personalCentre();
		InfoActivity info = avatarSheet(main, "拍照上传");
		IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// the camera app writes the photo behind that uri: the app's HPKJ/avatar.jpg
		assertEquals(picture(external("HPKJ/avatar.jpg"), 0xFF3CC83C), read(photo));
		// The camera returns no data because the photo is already behind the EXTRA_OUTPUT uri.
		shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult cropping = shadowOf(info).getNextStartedActivityForResult();
		// Cropping works on the same uri the camera wrote.
		assertEquals(photo, cropping.intent.getData());
		final int colour = crop(info, cropping);
		// the upload runs on its own thread
		waitUntil("upload", () -> HttpUtils.get(server.getBase() + "/info?uid=1&token=" + TOKEN).contains("upload/"));

		final InfoActivity next = row(main, R.id.rl_item_3, InfoActivity.class);
		// The next profile and personal centre show the uploaded picture, so it comes back from
		// the server.
		waitUntil("uploaded avatar", () -> shown(next.findViewById(R.id.img_avatar)) == colour);
		final MainActivity again = personalCentre();
		waitUntil("personal centre avatar", () -> shown(again.findViewById(R.id.img_avatar)) == colour);
	}

	@Test
	public void avatarFromGalleryIsCropped() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		loggedIn();
		InfoActivity info = avatarSheet(personalCentre(), "从相册选取");
		IntentForResult gallery = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		File file = external("DCIM/pick.jpg");
		int colour = picture(file, 0xFF3CC83C);
		Uri picked = Uri.fromFile(file);
		// The gallery returns the picked file's uri in the result intent's data.
		shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult cropping = shadowOf(info).getNextStartedActivityForResult();
		// the crop app reads the picked picture through the app's FileProvider
		assertEquals("content", cropping.intent.getData().getScheme());
		assertEquals(colour, read(cropping.intent.getData()));
		crop(info, cropping);
	}

	/** The report screen from the personal centre's second row, its list's first page loaded. */
	ListView reports(RevelationActivity rev) throws Exception {
		final ListView list = (ListView) rev.findViewById(R.id.xListView);
		// Ten report rows, one full first page.
		waitUntil("reports", () -> rows(list).getCount() == 10);
		return list;
	}

	@Test
	public void reportIsSentAndShownInTheList() throws Exception {
		loggedIn();
		RevelationActivity rev = row(personalCentre(), R.id.rl_item_2, RevelationActivity.class);
		final ListView list = reports(rev);
		rev.findViewById(R.id.btn_revelation).performClick();
		// Empty content is refused at once, before any request.
		assertEquals("请输入报料内容", ShadowToast.getTextOfLatestToast());
		((TextView) rev.findViewById(R.id.edt_revelation)).setText("五号车间地面油污");
		rev.findViewById(R.id.btn_revelation).performClick();
		waitToast("提交成功");
		// After a successful send the screen switches to its second tab, where the list shows the
		// new report first.
		assertTrue(((CompoundButton) rev.findViewById(R.id.rb_revelation_1)).isChecked());
		assertEquals(1, ((ViewPager) rev.findViewById(R.id.vp_revelation)).getCurrentItem());
		waitUntil("new report", () -> "五号车间地面油污".equals(rowText(list, 0, R.id.tv_revelation_item_revelation)));
		// A report without a reply shows the placeholder text.
		assertEquals("暂无回复", rowText(list, 0, R.id.tv_revelation_item_reply));
	}

	@Test
	public void reportListPages() throws Exception {
		loggedIn();
		final ListView list = reports(row(personalCentre(), R.id.rl_item_2, RevelationActivity.class));
		assertEquals(View.VISIBLE, loadMore(list).getVisibility());
		loadMore(list).performClick();
		// Page 2 holds one report, so the count becomes 11 and the footer's load-more is then
		// hidden.
		waitUntil("page 2", () -> rows(list).getCount() == 11);
		assertEquals("二号车间消防通道被占用", rowText(list, 10, R.id.tv_revelation_item_revelation));
		assertEquals("已处理，谢谢反映", rowText(list, 10, R.id.tv_revelation_item_reply));
		assertEquals(View.GONE, loadMore(list).getVisibility());
	}

	@Test
	public void reportScreenWithoutNetworkOffersRetryAndTellsAFailedReport() throws Exception {
		loggedIn();
		// The server is stopped before the screen starts, so its first load fails.
		server.stop();
		RevelationActivity rev = Robolectric.buildActivity(RevelationActivity.class).setup().get();
		final View retry = rev.findViewById(R.id.btn_retry);
		waitUntil("retry", () -> retry.isShown());
		assertEquals("加载失败", text(rev, R.id.tip));
		((TextView) rev.findViewById(R.id.edt_revelation)).setText("五号车间地面油污");
		rev.findViewById(R.id.btn_revelation).performClick();
		waitToast("提交失败，请检查网络或重试");

		serve(); // the network is back
		retry.performClick();
		// Retry loads the first page again and hides itself.
		reports(rev);
		assertFalse(retry.isShown());
	}

	/** Runs the main looper once an answer reaches it (nothing else is due once the screen is left). */
	static void answer() throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		// Waits while the main looper has nothing to run; after ten seconds the assertion fails.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			assertTrue("no answer", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
		idle();
	}

	// The stand-in serves one call at a time: holding it, the user leaves before the answer.
	@Test
	public void listAnswerAfterLeavingTheReportScreen() throws Exception {
		loggedIn();
		// A stale token makes the list request's reply a failure.
		app.getSharedPreferences("Config", Context.MODE_PRIVATE).edit().putString("token", "stale").commit();
		synchronized (server) {
			ActivityController<RevelationActivity> rev = Robolectric.buildActivity(RevelationActivity.class).setup();
			idle();
			assertTrue(rev.get().findViewById(R.id.tip).isShown()); // loading
			rev.pause().stop().destroy();
			idle();
		}
		answer(); // FAIL
	}

	@Test
	public void reportAnswerAfterLeavingTheReportScreen() throws Exception {
		loggedIn();
		ActivityController<RevelationActivity> c = Robolectric.buildActivity(RevelationActivity.class).setup();
		RevelationActivity rev = c.get();
		reports(rev);
		final RevelationActivityFragment0 page = (RevelationActivityFragment0) rev.getSupportFragmentManager()
				.getFragments().get(0);
		synchronized (server) {
			((TextView) rev.findViewById(R.id.edt_revelation)).setText("五号车间地面油污");
			rev.findViewById(R.id.btn_revelation).performClick();
			// The send has got as far as reading the stored login before the screen is destroyed.
			waitUntil("login read", () -> page.mUid != null);
			c.pause().stop().destroy();
			idle();
		}
		answer(); // SUCCESS
	}
}
