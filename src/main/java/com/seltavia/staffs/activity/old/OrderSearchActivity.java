/*
 * Shows a work-order search form (order number, start date, end date), sends it to the old API's
 * workorder-search endpoint on a background thread and lists the rows that come back. The submit
 * listener reads the three fields, and the worker thread adds the uid and token that onCreate read
 * from the Config preferences, then parses the reply into OrderBean. Results reach the UI only
 * through myHandler: postRows queues the replacement of mOrderList, and a message code then picks
 * the outcome, dismissing the progress dialog in each case. The two date pickers share mYear,
 * mMonth and mDay and write into the start and end fields.
 */
package com.seltavia.staffs.activity.old;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.adapter.OrderAdapter;
import com.seltavia.staffs.bean.OrderBean;
import com.seltavia.staffs.util.HttpUtils;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class OrderSearchActivity extends Activity {
	private ImageButton mBtnHeaderLeft;
	private TextView mTxtHeaderName;
	private Button mBtnRight;

	/**
	 * Created on each submit and dismissed by every handler branch, so the handler relies on a
	 * submit having shown it first.
	 */
	public ProgressDialog mProgressDialog;
	public String mUid;
	public String mToken;
	public ListView mListView;
	private SharedPreferences mSharedPreferences;

	private EditText mEdtNumber;
	private TextView mTxtStarttime;
	private TextView mTxtEndtime;
	public OrderAdapter mOrderAdapter;
	/**
	 * Backing list shared with mOrderAdapter by reference; after onCreate it changes only inside
	 * postRows, on the main thread.
	 */
	public LinkedList<HashMap<String, Object>> mOrderList = new LinkedList<HashMap<String, Object>>();
	private RelativeLayout mRlCon;

	/**
	 * Last picked date, with a zero-based month as Calendar uses, seeded with today in onCreate
	 * and used to open both pickers.
	 */
	int mYear;
	int mMonth;
	int mDay;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	final int DATE_START = 1;
	final int DATE_END = 2;

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				mProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_LONG).show();
				break;
			case 1:
				mProgressDialog.dismiss();
				// Only a successful search swaps the placeholder layout for the list; the other
				// outcomes leave the screen as it was.
				mRlCon.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mOrderAdapter.notifyDataSetChanged();
				break;
			case 2:
				mProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "没有符合搜索条件的工单", Toast.LENGTH_LONG).show();
				break;

			case 3:
				mProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "请重试", Toast.LENGTH_LONG).show();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_search);

		mBtnHeaderLeft = (ImageButton) findViewById(R.id.header_btn_back);
		mBtnHeaderLeft.setImageDrawable(getResources().getDrawable(R.drawable.fanhui, null));
		mBtnHeaderLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mTxtHeaderName = (TextView) findViewById(R.id.header_text_name);
		mTxtHeaderName.setText("工单搜索");
		mBtnRight = (Button) findViewById(R.id.header_btn_right);
		mBtnRight.setVisibility(View.GONE);

		mEdtNumber = (EditText) findViewById(R.id.edt_order_number);
		mTxtStarttime = (TextView) findViewById(R.id.txt_starttime);
		mTxtStarttime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDialog(DATE_START);
			}
		});
		mTxtEndtime = (TextView) findViewById(R.id.txt_endtime);
		mTxtEndtime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDialog(DATE_END);
			}
		});
		final Calendar ca = Calendar.getInstance();
		mYear = ca.get(Calendar.YEAR);
		mMonth = ca.get(Calendar.MONTH);
		mDay = ca.get(Calendar.DAY_OF_MONTH);

		// Both values default to an empty string when never stored, and are sent as they are.
		mSharedPreferences = this.getSharedPreferences("Config", Activity.MODE_PRIVATE);
		mToken = mSharedPreferences.getString("token", "");
		mUid = mSharedPreferences.getString("uid", "");

		mRlCon = (RelativeLayout) findViewById(R.id.rl_con);
		mOrderAdapter = new OrderAdapter(OrderSearchActivity.this, mOrderList);

		mListView = (ListView) findViewById(R.id.lv_order);
		mListView.setAdapter(mOrderAdapter);
		// A cache color hint of 0 is transparent.
		mListView.setCacheColorHint(0);

		Button sub_bt = (Button) findViewById(R.id.btn_submit);
		sub_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final String mStrNumber = mEdtNumber.getText().toString().trim();
				final String mStrStartTime = mTxtStarttime.getText().toString().trim();
				final String mStrEndTime = mTxtEndtime.getText().toString().trim();
				// False only when all three trimmed fields are empty. Example: number empty, start
				// picked as "Y-3-7 ", which trims to "Y-3-7", end empty gives true, and the
				// request goes out with an empty number and endtime.
				boolean mCanSubmit = "".equalsIgnoreCase(mStrNumber) && "".equalsIgnoreCase(mStrStartTime)
						&& "".equalsIgnoreCase(mStrEndTime) ? false : true;
				if (mCanSubmit) {
					// Shown before the thread starts, so it exists by the time any handler branch
					// dismisses it.
					mProgressDialog = ProgressDialog.show(OrderSearchActivity.this, "", "正在搜索...");
					new Thread() {
						public void run() {
							Map<String, Object> mMap = new HashMap<String, Object>();
							mMap.put("uid", mUid);
							mMap.put("token", mToken);
							mMap.put("number", mStrNumber);
							mMap.put("starttime", mStrStartTime);
							mMap.put("endtime", mStrEndTime);
							try {
								// Any exception while posting, parsing or reading the reply (such
								// as a null result) lands in the catch and becomes code 3.
								String mResult = HttpUtils.post(AppManager.getOldApi() + "/workorder-search", mMap);
								System.out.println("搜索返回值=============" + mResult);
								Gson mGson = new Gson();
								OrderBean mData = mGson.fromJson(mResult, OrderBean.class);
								// The code is compared ignoring case: SUCCESS fills rows, NULL
								// means no match, and anything else is reported as a system error.
								if ("SUCCESS".equalsIgnoreCase(mData.getCode())) {
									// Rows are built in a fresh list on this worker thread, so
									// mOrderList stays untouched until the handler runs.
									List<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
									for (int i = 0, len = mData.getData().size(); i < len; i++) {
										// Copies eight fields of each result under the keys the
										// adapter reads.
										HashMap<String, Object> map = new HashMap<String, Object>();
										map.put("id", mData.getData().get(i).getId());
										map.put("number", mData.getData().get(i).getNumber());
										map.put("duration", mData.getData().get(i).getDuration());
										map.put("commission", mData.getData().get(i).getCommission());
										map.put("process", mData.getData().get(i).getProcess());
										map.put("starttime", mData.getData().get(i).getStarttime());
										map.put("status", mData.getData().get(i).getStatus());
										map.put("workorderid", mData.getData().get(i).getWorkorderid());
										rows.add(map);
									}
									// The rows of a new search replace those of the one before.
									postRows(rows);
									// Sent after postRows on the same queue, so the list is
									// replaced before the adapter is notified.
									Message msg = myHandler.obtainMessage();
									msg.what = 1;
									myHandler.sendMessage(msg);
								} else if ("NULL".equalsIgnoreCase(mData.getCode())) {
									Message msg = myHandler.obtainMessage();
									msg.what = 2;
									myHandler.sendMessage(msg);
								} else {
									Message msg = myHandler.obtainMessage();
									msg.what = 0;
									myHandler.sendMessage(msg);
								}
							} catch (Exception e) {
								Message msg = myHandler.obtainMessage();
								msg.what = 3;
								myHandler.sendMessage(msg);
								e.printStackTrace();
							}
						};
					}.start();
				} else {
					Toast.makeText(getApplicationContext(), "至少输入一项查询条件", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private DatePickerDialog.OnDateSetListener mdateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			display();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_START:
			// Both pickers open at the shared date, which is today or whichever date either picker
			// set last.
			return new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, mdateListener, mYear, mMonth, mDay);
		case DATE_END:
			return new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, mdateListener2, mYear, mMonth, mDay);
		}
		return null;
	}

	private DatePickerDialog.OnDateSetListener mdateListener2 = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			display2();
		}
	};

	/**
	 * Adds 1 because the month is zero-based and ends with a space that submit trims. Example:
	 * year Y, month 2, day 7 gives "Y-3-7 ".
	 */
	public void display() {
		mTxtStarttime.setText(new StringBuffer().append(mYear).append("-").append(mMonth + 1).append("-").append(mDay)
				.append(" "));
	}

	/**
	 * Same format as display, but written to the end-time field.
	 */
	public void display2() {
		mTxtEndtime.setText(new StringBuffer().append(mYear).append("-").append(mMonth + 1).append("-").append(mDay)
				.append(" "));
	}

	/**
	 * The search thread hands its rows over here, so mOrderList changes only on the handler's
	 * thread, in place of the last search's rows, ahead of the message that notifies the adapter
	 * (a ListView laid out between a change of its rows and that notice throws).
	 */
	private void postRows(final List<HashMap<String, Object>> rows) {
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				mOrderList.clear();
				mOrderList.addAll(rows);
			}
		});
	}
}
