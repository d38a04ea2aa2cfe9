/*
 * Drives the commission screen, opened from the personal centre's first row, against the server's
 * seed data. It checks three summary totals, a paged list with a load-more footer, status and date
 * filters, and a retry after a failed first load. Each test stores a login, waits on the main
 * looper for the worker-thread loads, and reads views through PersonalTest's helpers. A test may
 * change the JVM's default time zone; it is put back after every test.
 */
package com.seltavia.staffs;

import static com.seltavia.staffs.PersonalTest.loadMore;
import static com.seltavia.staffs.PersonalTest.personalCentre;
import static com.seltavia.staffs.PersonalTest.pick;
import static com.seltavia.staffs.PersonalTest.rowText;
import static com.seltavia.staffs.PersonalTest.rows;
import static com.seltavia.staffs.PersonalTest.sheetItem;
import static com.seltavia.staffs.PersonalTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.seltavia.staffs.activity.CommissionActivity;
import com.seltavia.staffs.activity.MainActivity;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class CommissionTest extends AppTestBase {

	private CommissionActivity ca;
	private ListView list;
	/**
	 * JUnit builds a new instance for each test, so this holds the default as it was before the
	 * test changed it.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** The personal centre's first row, once info has given the commission figure. */
	private void open() throws Exception {
		loggedIn();
		final MainActivity main = personalCentre();
		// Waiting for the figure means the personal centre's load has finished before the row is
		// tapped.
		waitUntil("figures", () -> "337.00".equals(text(main, R.id.tv_list_commission)));
		main.findViewById(R.id.rl_item_1).performClick();
		ca = startNext(CommissionActivity.class);
		assertEquals("337.00", text(ca, R.id.tv_tc));
		list = (ListView) ca.findViewById(R.id.xListView);
		// Ten rows make page one. The first test expects an eleventh row to arrive after
		// load-more.
		waitUntil("page 1", () -> rows(list).getCount() == 10);
	}

	/**
	 * Checks the all, settled and unsettled fields. With no filter the seed gives 225.00 + 112.00
	 * = 337.00.
	 */
	private void totals(String all, String settled, String unsettled) {
		assertEquals(all, text(ca, R.id.tv_tc));
		assertEquals(settled, text(ca, R.id.tv_yjs));
		assertEquals(unsettled, text(ca, R.id.tv_wjs));
	}

	@Test
	public void commissionRowsTotalsAndLoadMore() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai")); // the factory's: work ends after noon
		open();
		totals("337.00", "225.00", "112.00");
		assertEquals("生产单号:SC2403007", rowText(list, 0, R.id.tv_commission_item_number));
		assertEquals("￥27.50", rowText(list, 0, R.id.tv_commission_item_commission));
		assertEquals("已结算", rowText(list, 0, R.id.tv_commission_item_status));
		assertEquals(View.VISIBLE, loadMore(list).getVisibility());
		loadMore(list).performClick();
		// The second page adds one row, 11 in all. After that the footer is expected to be gone.
		waitUntil("page 2", () -> rows(list).getCount() == 11);
		totals("337.00", "225.00", "112.00"); // load-more keeps the totals
		assertEquals(View.GONE, loadMore(list).getVisibility());

		// the arrow opens the row's details
		View row = rows(list).getView(10, null, list);
		// Index 10 is the appended row. getView inflates it detached, and the clicks below act on
		// that view directly.
		assertEquals("生产单号:SC2402001", text(row, R.id.tv_commission_item_number));
		assertEquals(View.GONE, row.findViewById(R.id.rl_hide).getVisibility());
		row.findViewById(R.id.tv_commission_item_arr).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.rl_hide).getVisibility());
		assertEquals("完成工序:下料", text(row, R.id.tv_commission_item_process));
		assertEquals("完成时间:2024-02-03 16:05:00", text(row, R.id.tv_commission_item_completiontime));
	}

	@Test
	public void statusAndDatesFilterTheList() throws Exception {
		open();
		ca.findViewById(R.id.zt).performClick();
		sheetItem("已结算").performClick();
		assertEquals("已结算", text(ca, R.id.zt));
		// With the settled filter there are seven rows, and the totals follow it: unsettled drops
		// to 0.00 and all equals settled.
		waitUntil("settled", () -> rows(list).getCount() == 7);
		totals("225.00", "225.00", "0.00");

		ca.findViewById(R.id.txt_starttime).performClick();
		// The month argument is one below the month the field shows, as the next assertion checks.
		pick(2024, 2, 1);
		assertEquals("2024-3-1", text(ca, R.id.txt_starttime));
		waitUntil("started from 2024-3-1", () -> rows(list).getCount() == 3);
		totals("102.00", "102.00", "0.00");

		ca.findViewById(R.id.txt_endtime).performClick();
		pick(2024, 2, 6);
		waitUntil("completed by 2024-3-6", () -> rows(list).getCount() == 2);
		totals("74.50", "74.50", "0.00");
		assertEquals("生产单号:SC2403004", rowText(list, 0, R.id.tv_commission_item_number));
	}

	@Test
	public void aFailedLoadOffersRetry() throws Exception {
		loggedIn();
		final MainActivity main = personalCentre();
		waitUntil("figures", () -> "337.00".equals(text(main, R.id.tv_list_commission)));
		// Stopping the server only after the figures loaded makes the commission screen's own
		// first request the one that fails.
		server.stop();
		main.findViewById(R.id.rl_item_1).performClick();
		ca = startNext(CommissionActivity.class);
		final View retry = ca.findViewById(R.id.btn_retry);
		waitUntil("retry", () -> retry.isShown());
		assertEquals("加载失败", text(ca, R.id.tip));

		serve(); // the network is back
		// serve has already pointed the app's server property at the new port, so the retry
		// reaches the restarted server.
		retry.performClick();
		list = (ListView) ca.findViewById(R.id.xListView);
		waitUntil("page 1", () -> rows(list).getCount() == 10);
		totals("337.00", "225.00", "112.00");
	}
}
