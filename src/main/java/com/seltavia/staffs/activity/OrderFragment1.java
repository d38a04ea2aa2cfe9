/*
 * Shows a paged list of work orders fetched from the old API's workorder-feedback endpoint, using
 * the uid and token saved in the "Config" preferences. onInit, onRefresh and onLoadMore each run
 * one request on a new thread and parse the JSON reply with Gson. On success they hand the rows to
 * postRows, then send myHandler a code (0 error, 1 full page, 2 last page, 3 token rejected). The
 * handler then stops the list's spinners, turns load-more on or off and notifies the adapter.
 * mPage holds the next page to ask for, and myThread holds the latest load, which onResume checks
 * before it starts a refresh.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.adapter.OrderAdapterNew;
import com.seltavia.staffs.bean.OrderBean;
import com.seltavia.staffs.util.HttpUtils;
import com.seltavia.staffs.view.XListView;
import com.google.gson.Gson;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

/**
 * XListView calls back into onRefresh and onLoadMore through the listener interface this class
 * implements.
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class OrderFragment1 extends Fragment implements XListView.IXListViewListener {

	private XListView mListView;
	private OrderAdapterNew mOrderAdapter;
	// mOrderAdapter draws from this same list object; it is changed only inside postRows'
	// runnables, on the handler's thread.
	public LinkedList<OrderBean.OrderListBean> mOrderList = new LinkedList<OrderBean.OrderListBean>();
	// mPage is the next page to request and starts at 1; mLimit is the page size, and a reply of
	// exactly mLimit rows is taken to mean more pages may follow.
	public int mPage = 1, mLimit = 10;
	private Handler myHandler;
	// Holds the load started most recently; onResume skips its refresh while this thread is alive.
	private Thread myThread;
	private String curTimeStr; // 记录当前时间
	public String mToken, mUid;
	private SharedPreferences mSharedPreferences;
	private RelativeLayout mRelativeLayoutTip = null;
	private TextView mTip = null;
	private ProgressBar mTipProgressBar = null;
	private Button mBtnRetry = null;

	public OrderFragment1() {

		// Built in the constructor, so it is bound to the Looper of the thread that created the
		// fragment; the load threads post rows and send result codes to it.
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				// The screen was left before the reply came: nothing to show.
				if (getActivity() == null) {
					return;
				}
				switch (msg.what) {
				// Request, parse or unknown reply code: the spinners stop and load-more stays off
				// until a later load sends code 1.
				case 0:
					// UI错误
					mRelativeLayoutTip.setVisibility(View.GONE);
					mListView.stopRefresh();
					mListView.stopLoadMore();
					mListView.setPullLoadEnable(false);
					// A refresh may have emptied the list before this code.
					mOrderAdapter.notifyDataSetChanged();
					break;
				case 1:
					// UI更新
					mRelativeLayoutTip.setVisibility(View.GONE);
					// 设置更新时间
					SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
					// java.sql.Date keeps the full millisecond time, so the format still shows
					// hours, minutes and seconds.
					Date curDate = new Date(System.currentTimeMillis());
					// 获取当前时间
					curTimeStr = dataFormat.format(curDate);

					mListView.setRefreshTime(curTimeStr);
					mListView.stopRefresh();
					mListView.stopLoadMore();
					// Only a full page turns load-more on; with mLimit 10, a reply of 10 rows
					// lands here.
					mListView.setPullLoadEnable(true);
					mOrderAdapter.notifyDataSetChanged();
					break;
				case 2:
					// 没有更多数据
					mRelativeLayoutTip.setVisibility(View.GONE);
					// 设置更新时间
					SimpleDateFormat dataFormat2 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
					Date curDate2 = new Date(System.currentTimeMillis());
					// 获取当前时间
					curTimeStr = dataFormat2.format(curDate2);

					mListView.setRefreshTime(curTimeStr);
					mListView.stopRefresh();
					mListView.stopLoadMore();
					// A short or empty page marks the end; with mLimit 10, a reply of 7 rows lands
					// here and load-more is turned off.
					mListView.setPullLoadEnable(false);
					mOrderAdapter.notifyDataSetChanged();
					break;
				case 3: {
					// token验证失败
					mRelativeLayoutTip.setVisibility(View.GONE);
					mListView.stopRefresh();
					mListView.stopLoadMore();
					mListView.setPullLoadEnable(false);
					mOrderAdapter.notifyDataSetChanged();
					// Reached on a FAIL reply code.
					Toast.makeText(getActivity(), "token验证失败", Toast.LENGTH_LONG).show();
				}
					break;

				default:
					break;
				}

			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_order_fragment_1, container, false);
	}

	/**
	 * 当Activity被创建时触发，在OnCreate方法之后
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Missing keys read as empty strings, which the checks below treat as "not logged in".
		mSharedPreferences = getActivity().getBaseContext().getSharedPreferences("Config",
				Context.MODE_PRIVATE);
		mToken = mSharedPreferences.getString("token", "");
		mUid = mSharedPreferences.getString("uid", "");
		// 提示信息
		mRelativeLayoutTip = (RelativeLayout) getActivity().findViewById(R.id.rl_tip1);
		mRelativeLayoutTip.setVisibility(View.GONE);
		mTip = (TextView) getActivity().findViewById(R.id.tip1);
		mTipProgressBar = (ProgressBar) getActivity().findViewById(R.id.tip_progressbar1);
		mBtnRetry = (Button) getActivity().findViewById(R.id.btn_retry1);
		mBtnRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mTip.setText("正在加载数据...");
				mTip.setTextColor(Color.rgb(121, 118, 117));
				mTipProgressBar.setVisibility(View.VISIBLE);
				onRefresh();
			}
		});

		// 初始化数据
		try {
			// With no saved token or uid, no request is made and the list just shows its empty
			// view.
			if (mToken.equalsIgnoreCase("") || mUid.equalsIgnoreCase("")){
				// 不必
			}else {
				// This starts before mListView and mOrderAdapter are set below; its rows and
				// result code arrive as queued handler messages, so when the handler runs on this
				// same thread they are handled only after this method returns.
				onInit(mUid, mToken);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 设置时间，适配器
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		// 获取当前时间
		curTimeStr = dataFormat.format(curDate);

		mOrderAdapter = new OrderAdapterNew(getActivity(), mOrderList);

		mListView = (XListView) getView().findViewById(R.id.xListView1);

		mListView.setAdapter(mOrderAdapter);
		// Pull-to-refresh is off, so refreshes come only from the retry button and onResume;
		// load-more ends up off (the later false wins) until a full page arrives.
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		mListView.setCacheColorHint(0);
		mListView.setPullLoadEnable(false);
		mListView.setEmptyView(getView().findViewById(R.id.listview_empty1));
		mListView.setRefreshTime(curTimeStr);
	}

	/**
	 * 实始化数据
	 * 
	 * @throws Exception
	 */
	public void onInit(final String uid, final String token) throws Exception {
		// The tip row and retry button are hidden while the load runs.
		mTip.setText("正在加载数据...");
		mTip.setTextColor(Color.rgb(121, 118, 117));
		mRelativeLayoutTip.setVisibility(View.GONE);
		mBtnRetry.setVisibility(View.GONE);

		myThread = new Thread() {
			public void run() {
				try {
					// Uses mPage, which is 1 unless an earlier load advanced it.
					String url = AppManager.getOldApi() + "/workorder-feedback?page=" + mPage
							+ "&limit=" + mLimit + "&uid=" + uid + "&token=" + token;

					String resultString = HttpUtils.get(url);
					System.out.println("反馈中工单初始返回值=============" + resultString);
					Gson gson = new Gson();
					// Any exception from the request, the parse, or a null reply or data list
					// falls into the catch below and ends in code 0.
					OrderBean orderBean = gson.fromJson(resultString, OrderBean.class); // 最终结果
					if ("SUCCESS".equalsIgnoreCase(orderBean.getCode())) {
						int size = orderBean.getData().size();
						if (size > 0) {
							// The rows are posted before the code is sent; both go through the
							// same queue in order, so the rows are in the list before the adapter
							// is notified.
							postRows(false, orderBean.getData());
							if (size == mLimit) {
								// The page was full, so the next load-more asks for the following
								// page.
								mPage++; // 分页数+1
								Message msg = myHandler.obtainMessage();
								msg.what = 1;
								myHandler.sendMessage(msg);
							} else
							// 没有更多数据
							if (size < mLimit) {
								Message msg = myHandler.obtainMessage();
								msg.what = 2;
								myHandler.sendMessage(msg);
							}
						} else
						// 没有更多数据
						{
							Message msg = myHandler.obtainMessage();
							msg.what = 2;
							myHandler.sendMessage(msg);
						}
					} else
					// token错误
					if ("FAIL".equalsIgnoreCase(orderBean.getCode())) {
						Message msg = myHandler.obtainMessage();
						msg.what = 3;
						myHandler.sendMessage(msg);
					} else
					// 空数据
					if ("NULL".equalsIgnoreCase(orderBean.getCode())) {
						Message msg = myHandler.obtainMessage();
						msg.what = 2;
						myHandler.sendMessage(msg);
					} else {
						// UI错误
						Message msg = myHandler.obtainMessage();
						msg.what = 0;
						myHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// UI错误
					Message msg = myHandler.obtainMessage();
					msg.what = 0;
					myHandler.sendMessage(msg);
				}
			};
		};
		if (!myThread.isAlive())
			myThread.start();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 加载数据刷新
		// Not while a load still runs (onInit's, when the page is shown at once): both would add
		// page 1.
		if (this.getUserVisibleHint()) {
			System.out.println("相当于Fragment的onResume");
			try {
				if (mToken.equalsIgnoreCase("") || mUid.equalsIgnoreCase("")){
					// 不必
				}else if (!myThread.isAlive()) {
					onRefresh();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// When the hint turns on while the fragment is already resumed, onResume runs and reloads
		// page 1; when it turns off, onPause runs.
		if (isVisibleToUser && isResumed()) {
			onResume();
		} else if (!isVisibleToUser) {
			onPause();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		myThread = new Thread() {
			public void run() {
				try {
					Message msg = null;
					// Always asks for page 1, whatever mPage holds.
					String url = AppManager.getOldApi() + "/workorder-feedback?page="+1
							+ "&limit=" + mLimit + "&uid=" + mUid + "&token=" + mToken;

					String resultString = HttpUtils.get(url);
					System.out.println("反馈中工单刷新返回值=============" + resultString);
					Gson gson = new Gson();
					OrderBean orderBean = gson.fromJson(resultString, OrderBean.class); // 最终结果
					// The list is cleared whatever the reply code is, so FAIL, NULL or an unknown
					// code leaves it empty; an exception thrown before this point leaves it as it
					// was.
					postRows(true, null);

					if ("SUCCESS".equalsIgnoreCase(orderBean.getCode())) {
						int size = orderBean.getData().size();
						if (size > 0) {
							postRows(false, orderBean.getData());
							if (size == mLimit) {
								// Page 1 has just been loaded in full, so the next load-more asks
								// for page 2.
								mPage = 2;
								Message msg1 = myHandler.obtainMessage();
								msg1.what = 1;
								myHandler.sendMessage(msg1);
							} else
							// 没有更多数据
							if (size < mLimit) {
								Message msg1 = myHandler.obtainMessage();
								msg1.what = 2;
								myHandler.sendMessage(msg1);
							}
						} else
						// 没有更多数据
						{
							msg = myHandler.obtainMessage();
							msg.what = 2;
							myHandler.sendMessage(msg);
						}
					} else
					// token错误
					if ("FAIL".equalsIgnoreCase(orderBean.getCode())) {
						Message msg1 = myHandler.obtainMessage();
						msg1.what = 3;
						myHandler.sendMessage(msg1);
					} else
					// 空数据
					if ("NULL".equalsIgnoreCase(orderBean.getCode())) {
						Message msg1 = myHandler.obtainMessage();
						msg1.what = 2;
						myHandler.sendMessage(msg1);
					} else {
						// UI错误
						Message msg1 = myHandler.obtainMessage();
						msg1.what = 0;
						myHandler.sendMessage(msg1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// UI错误
					Message msg = myHandler.obtainMessage();
					msg.what = 0;
					myHandler.sendMessage(msg);
				}
			}
		};
		if (!myThread.isAlive())
			myThread.start();
	}

	@Override
	public void onLoadMore() {
		myThread = new Thread() {
			public void run() {
				try {
					// Requests mPage as the last full page left it; the new rows are appended
					// after the existing ones.
					String url = AppManager.getOldApi() + "/workorder-feedback?page="+mPage
							+ "&limit=" + mLimit + "&uid=" + mUid + "&token=" + mToken;

					String resultString = HttpUtils.get(url);
					System.out.println("反馈中工单分页返回值=============" + resultString);
					Gson gson = new Gson();
					OrderBean orderBean = gson.fromJson(resultString, OrderBean.class); // 最终结果
					if ("SUCCESS".equalsIgnoreCase(orderBean.getCode())) {
						int size = orderBean.getData().size();
						if (size > 0) {
							postRows(false, orderBean.getData());
							if (size == mLimit) {
								// Advances only on a full page, so a short page is never asked for
								// twice through this path.
								mPage++;
								Message msg1 = myHandler.obtainMessage();
								msg1.what = 1;
								myHandler.sendMessage(msg1);
							} else
							// 没有更多数据
							if (size < mLimit) {
								Message msg1 = myHandler.obtainMessage();
								msg1.what = 2;
								myHandler.sendMessage(msg1);
							}
						} else
						// 没有更多数据
						{
							Message msg1 = myHandler.obtainMessage();
							msg1.what = 2;
							myHandler.sendMessage(msg1);
						}
					} else
					// token错误
					if ("FAIL".equalsIgnoreCase(orderBean.getCode())) {
						Message msg1 = myHandler.obtainMessage();
						msg1.what = 3;
						myHandler.sendMessage(msg1);
					} else
					// 空数据
					if ("NULL".equalsIgnoreCase(orderBean.getCode())) {
						Message msg1 = myHandler.obtainMessage();
						msg1.what = 2;
						myHandler.sendMessage(msg1);
					} else {
						// UI错误
						Message msg1 = myHandler.obtainMessage();
						msg1.what = 0;
						myHandler.sendMessage(msg1);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// UI错误
					Message msg = myHandler.obtainMessage();
					msg.what = 0;
					myHandler.sendMessage(msg);
				}
			}
		};
		if (!myThread.isAlive())
			myThread.start();
	}

	/**
	 * The load threads hand their rows over here, so mOrderList changes only on the handler's
	 * thread, ahead of the message that notifies the adapter (a ListView laid out between a
	 * change of its rows and that notice throws).
	 */
	private void postRows(final boolean clear, final List<OrderBean.OrderListBean> rows) {
		// The clear runs before the append when both apply; a null rows list only clears, and
		// clear false with rows only appends.
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				if (clear) {
					mOrderList.clear();
				}
				if (rows != null) {
					mOrderList.addAll(rows);
				}
			}
		});
	}

}
