/*
 * Shows a paged list of canceled work orders fetched from the "/workorder-canceled" endpoint,
 * using the token and uid stored in the "Config" preferences. onInit, onRefresh and onLoadMore
 * each start a worker thread that fetches one page with HttpUtils.get and parses it with Gson into
 * an OrderBean. The worker queues row changes through postRows, then sends myHandler a status
 * code; the handler stops the list's spinners, turns "load more" on or off and notifies the
 * adapter. mPage is shared across these loads and advances only when a full page of mLimit rows
 * arrives. onResume and setUserVisibleHint start a fresh refresh each time the page is resumed
 * while visible.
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

@SuppressLint({ "HandlerLeak", "NewApi" })
public class OrderFragment3 extends Fragment implements XListView.IXListViewListener {

	private XListView mListView;
	private OrderAdapterNew mOrderAdapter;
	// The adapter is built on this same list object, so the list must only be changed in place and
	// never reassigned; postRows is the only writer.
	public LinkedList<OrderBean.OrderListBean> mOrderList = new LinkedList<OrderBean.OrderListBean>();

	// The page that onInit and onLoadMore request next; a refresh asks for page 1 and then sets
	// this to 2, so a following load-more continues at the second page.
	public int mPage = 1; // 页码
	public int mLimit = 10;// 每一页显示多少条数据
	private String curTimeStr;
	// Holds the most recently started load; onResume checks it to avoid starting a refresh while a
	// load is still running.
	private Thread myThread;

	private RelativeLayout mRelativeLayoutTip = null;
	private TextView mTip = null;
	private ProgressBar mTipProgressBar = null;
	private Button mBtnRetry = null;
	private SharedPreferences mSharedPreferences;
	public String mToken;// 访问令牌token
	public String mUid;// 用户id

	// Built with no looper argument, so it runs on the thread that constructed the fragment.
	// Codes: 0 = exception or unknown response code, 1 = full page (more may follow), 2 = short
	// page, empty page or "NULL" code, 3 = "FAIL" code.
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The screen was left before the reply came: nothing to show.
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			// The refresh time is left unchanged here, because no valid response arrived.
			case 0:
				mRelativeLayoutTip.setVisibility(View.GONE);
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(false);
				// A refresh may have emptied the list before this code.
				mOrderAdapter.notifyDataSetChanged();
				break;
			// Only this case turns "load more" on, so paging is offered only after a page came
			// back with exactly mLimit rows.
			case 1:
				mRelativeLayoutTip.setVisibility(View.GONE);
				SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
				Date date = new Date(System.currentTimeMillis());
				curTimeStr = sDateFormat.format(date);
				mListView.setRefreshTime(curTimeStr);
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(true);
				// 数据交给适配器处理
				mOrderAdapter.notifyDataSetChanged();
				break;
			// With mLimit 10, a reply of 7 rows lands here, and so does a reply of 0 rows; both
			// turn paging off.
			case 2:// 没有更多数据
				mRelativeLayoutTip.setVisibility(View.GONE);
				SimpleDateFormat sDateFormat2 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
				Date date2 = new Date(System.currentTimeMillis());
				curTimeStr = sDateFormat2.format(date2);
				mListView.setRefreshTime(curTimeStr);
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(false);
				// 数据交给适配器处理
				mOrderAdapter.notifyDataSetChanged();
				break;
			// Sent for a "FAIL" response code; a refresh has already queued the clearing of the
			// list, so the list shows empty.
			case 3:// 无效token
				mRelativeLayoutTip.setVisibility(View.GONE);
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(false);
				// 数据交给适配器处理
				mOrderAdapter.notifyDataSetChanged();
				Toast.makeText(getActivity(), "token验证失败", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_order_fragment_3, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Missing keys default to "", and an empty token or uid skips both the first load and the
		// refreshes in onResume.
		mSharedPreferences = getActivity().getBaseContext().getSharedPreferences("Config", Context.MODE_PRIVATE);
		mToken = mSharedPreferences.getString("token", "");
		mUid = mSharedPreferences.getString("uid", "");
		// 加载中提示
		mRelativeLayoutTip = (RelativeLayout) getActivity().findViewById(R.id.rl_tip3);
		mRelativeLayoutTip.setVisibility(View.GONE);
		mTip = (TextView) getActivity().findViewById(R.id.tip3);
		mTipProgressBar = (ProgressBar) getActivity().findViewById(R.id.tip_progressbar3);
		mBtnRetry = (Button) getActivity().findViewById(R.id.btn_retry3);
		mBtnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTip.setText("正在加载数据...");
				mTip.setTextColor(Color.rgb(121, 118, 117));
				mTipProgressBar.setVisibility(View.VISIBLE);
				onRefresh();
			}
		});

		// 开始后台拉取初始数据
		try {
			// onInit starts its thread before mListView and mOrderAdapter are set below. The
			// handler's messages can only run after this method returns on that same thread, so
			// the handler always finds both set.
			if (!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase(""))
				onInit(mUid, mToken);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 设置当前时间
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		curTimeStr = sDateFormat.format(date);

		// 适配器
		mOrderAdapter = new OrderAdapterNew(getActivity(), mOrderList);
		mListView = (XListView) getView().findViewById(R.id.xListView3);
		mListView.setAdapter(mOrderAdapter);
		mListView.setPullLoadEnable(true);
		// Pull-to-refresh is off. Refreshes come only from onResume, the retry button and
		// setUserVisibleHint.
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		mListView.setCacheColorHint(0);
		// This overrides the call above. Paging stays off until a handler case 1 turns it back on.
		mListView.setPullLoadEnable(false);
		mListView.setEmptyView(getView().findViewById(R.id.listview_empty3));
		mListView.setRefreshTime(curTimeStr);

	}

	// 从服务器请求当前页数据，结果通过Handler发送消息
	public void onInit(final String uid, final String token) throws Exception {
		mTip.setText("正在加载数据...");
		mTip.setTextColor(Color.rgb(121, 118, 117));
		// The tip area and the retry button stay hidden during the first load. Only the text and
		// colour are prepared here.
		mRelativeLayoutTip.setVisibility(View.GONE);
		mBtnRetry.setVisibility(View.GONE);
		// 创建子线程
		myThread = new Thread() {
			public void run() {
				try {
					// mPage is read on the worker thread at the moment the URL is built. On the
					// first load it is normally still 1.
					String url = AppManager.getOldApi() + "/workorder-canceled?page=" + String.valueOf(mPage)
							+ "&limit=" + String.valueOf(mLimit) + "&uid=" + uid + "&token=" + token;
					// 提交请求返回json数据
					String result = HttpUtils.get(url);
					System.out.println("已取消工单初始返回值=============" + result);
					Gson gson = new Gson();
					OrderBean orderBean = gson.fromJson(result, OrderBean.class);
					// The code is compared ignoring case. A reply with no code falls through to
					// case 0, because the literal is the receiver of the comparison. A missing
					// data list on "SUCCESS" throws, and the catch also sends case 0.
					if ("SUCCESS".equalsIgnoreCase(orderBean.getCode())) {
						int intResultLength = orderBean.getData().size();
						if (intResultLength > 0) {
							postRows(false, orderBean.getData());
							// Example: with mLimit 10 and mPage 1, a reply of 10 rows moves mPage
							// to 2 and enables load more. A reply of 9 rows leaves mPage at 1.
							if (intResultLength == mLimit) {
								mPage++;
								Message msg = myHandler.obtainMessage();
								msg.what = 1;
								myHandler.sendMessage(msg);
							} else if (intResultLength < mLimit) {
								Message msg = myHandler.obtainMessage();
								msg.what = 2;
								myHandler.sendMessage(msg);
							}
						} else {
							Message msg = myHandler.obtainMessage();
							msg.what = 2;
							myHandler.sendMessage(msg);
						}
					} else if ("FAIL".equalsIgnoreCase(orderBean.getCode())) {
						Message msg = myHandler.obtainMessage();
						msg.what = 3;
						myHandler.sendMessage(msg);
					} else if ("NULL".equalsIgnoreCase(orderBean.getCode())) {
						Message msg = myHandler.obtainMessage();
						msg.what = 2;
						myHandler.sendMessage(msg);
					} else {
						Message msg = myHandler.obtainMessage();
						msg.what = 0;
						myHandler.sendMessage(msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Message msg = myHandler.obtainMessage();
					msg.what = 0;
					myHandler.sendMessage(msg);
				}
			}
		};
		// 启动子线程
		if ((!myThread.isAlive()))
			myThread.start();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 只有当前Fragment对用户可见时才刷新数据
		// Not while a load still runs (onInit's, when the page is shown at once): both would add
		// page 1.
		if (getUserVisibleHint()) {
			System.out.println("相当于Fragment的onResume");
			try {
				// When the token or uid is empty, onInit never ran and myThread is still null. The
				// && stops before isAlive is called, so no exception occurs.
				if (!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase("") && !myThread.isAlive()) {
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
		// UserVisibleHint参数表示当前该Fragment的可见状态，isVisibleToUser==true表示该fragment可见
		if (isVisibleToUser && isResumed()) { // 只有在fragment可见并且被resumed后才会调用onResume方法
			onResume();
		} else if (isVisibleToUser == false) // 不可见时调用onPause
		{
			onPause();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		// 创建子线程
		myThread = new Thread() {
			public void run() {
				try {
					// Always asks for the first page, whatever mPage currently is.
					String url = AppManager.getOldApi() + "/workorder-canceled?page=1&limit=" + mLimit + "&uid=" + mUid
							+ "&token=" + mToken;
					// 提交请求返回json数据
					String result = HttpUtils.get(url);
					System.out.println("已取消工单刷新返回值=============" + result);
					Gson gson = new Gson();
					OrderBean orderBean = gson.fromJson(result, OrderBean.class);
					// The clear is queued only after the reply has been fetched and parsed. A
					// network or parse exception reaches the catch first, so the old rows stay on
					// screen. Any parsed reply, even "FAIL", empties the list.
					postRows(true, null);
					if ("SUCCESS".equalsIgnoreCase(orderBean.getCode())) {
						int intResultLength = orderBean.getData().size();
						if (intResultLength > 0) {
							postRows(false, orderBean.getData());
							if (intResultLength == mLimit) {
								// Set rather than incremented because the refresh restarted at
								// page 1. The next onLoadMore then asks for page 2.
								mPage = 2;
								Message msg = myHandler.obtainMessage();
								msg.what = 1;
								myHandler.sendMessage(msg);
							} else if (intResultLength < mLimit) {
								Message msg = myHandler.obtainMessage();
								msg.what = 2;
								myHandler.sendMessage(msg);
							}
						} else {
							Message msg = myHandler.obtainMessage();
							msg.what = 2;
							myHandler.sendMessage(msg);
						}
					} else if ("FAIL".equalsIgnoreCase(orderBean.getCode())) {
						Message msg = myHandler.obtainMessage();
						msg.what = 3;
						myHandler.sendMessage(msg);
					} else if ("NULL".equalsIgnoreCase(orderBean.getCode())) {
						Message msg = myHandler.obtainMessage();
						msg.what = 2;
						myHandler.sendMessage(msg);
					} else {
						Message msg = myHandler.obtainMessage();
						msg.what = 0;
						myHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = myHandler.obtainMessage();
					msg.what = 0;
					myHandler.sendMessage(msg);
				}
			}
		};
		// 启动子线程
		if ((!myThread.isAlive()))
			myThread.start();
	}

	@Override
	public void onLoadMore() {
		// 创建子线程
		myThread = new Thread() {
			public void run() {
				try {
					// Uses the current mPage, which only moves after a full page. After a short
					// page, paging is disabled, so the same page is not asked for again from the
					// list.
					String url = AppManager.getOldApi() + "/workorder-canceled?page=" + String.valueOf(mPage)
							+ "&limit=" + String.valueOf(mLimit) + "&uid=" + mUid + "&token=" + mToken;
					// 提交请求返回json数据
					String result = HttpUtils.get(url);
					System.out.println("已取消工单分页返回值=============" + result);
					Gson gson = new Gson();
					OrderBean orderBean = gson.fromJson(result, OrderBean.class);
					if ("SUCCESS".equalsIgnoreCase(orderBean.getCode())) {
						int intResultLength = orderBean.getData().size();
						if (intResultLength > 0) {
							postRows(false, orderBean.getData());
							if (intResultLength == mLimit) {
								// Advances to the next page only when this page was full. A short
								// page ends paging in case 2 instead.
								mPage++;
								Message msg = myHandler.obtainMessage();
								msg.what = 1;
								myHandler.sendMessage(msg);
							} else if (intResultLength < mLimit) {
								Message msg = myHandler.obtainMessage();
								msg.what = 2;
								myHandler.sendMessage(msg);
							}
						} else {
							Message msg = myHandler.obtainMessage();
							msg.what = 2;
							myHandler.sendMessage(msg);
						}
					} else if ("FAIL".equalsIgnoreCase(orderBean.getCode())) {
						Message msg = myHandler.obtainMessage();
						msg.what = 3;
						myHandler.sendMessage(msg);
					} else if ("NULL".equalsIgnoreCase(orderBean.getCode())) {
						Message msg = myHandler.obtainMessage();
						msg.what = 2;
						myHandler.sendMessage(msg);
					} else {
						Message msg = myHandler.obtainMessage();
						msg.what = 0;
						myHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = myHandler.obtainMessage();
					msg.what = 0;
					myHandler.sendMessage(msg);
				}
			}
		};
		// 启动子线程
		if ((!myThread.isAlive()))
			myThread.start();
	}

	/**
	 * The load threads hand their rows over here, so mOrderList changes only on the handler's
	 * thread, ahead of the message that notifies the adapter (a ListView laid out between a
	 * change of its rows and that notice throws).
	 */
	private void postRows(final boolean clear, final List<OrderBean.OrderListBean> rows) {
		// Both the post and the following sendMessage are queued on the same handler with the
		// current time. The rows are therefore changed before the status message notifies the
		// adapter.
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				if (clear) {
					mOrderList.clear();
				}
				if (rows != null) {
					// Rows are appended in the order the loads post them. A refresh's clear and
					// its add are separate runnables, and both are queued before its status
					// message.
					mOrderList.addAll(rows);
				}
			}
		});
	}

}
