/*
 * Shows a paged list of canceled work orders fetched from the old API, using the uid and token
 * kept in the "Config" preferences. Each load (onInit on first creation, onRefresh on retry,
 * resume or tab switch, onLoadMore when the list asks for more) runs on its own thread. That
 * thread turns each returned order into a map, hands the rows to myHandler through postRows, then
 * sends a message code. The handler's case for that code stops the list's spinners, turns
 * load-more on or off and notifies the adapter. mPage holds the next page to ask for, and
 * onRefresh and onLoadMore start nothing while the thread in myThread is still alive.
 */
package com.seltavia.staffs.activity.old;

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
import com.seltavia.staffs.adapter.OrderAdapter;
import com.seltavia.staffs.bean.OrderBean;
import com.seltavia.staffs.util.HttpUtils;
import com.seltavia.staffs.view.XListView;
import com.google.gson.Gson;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class OrderFragment3 extends Fragment implements XListView.IXListViewListener{
	// Read from preferences with an empty-string default; while it or mToken is empty, neither the
	// first load nor the refresh on resume runs.
	public String mUid;
	public String mToken;
	private XListView mListView ;
	private OrderAdapter mOrderAdapter;
	private SharedPreferences mSharedPreferences;
	// The same list object is handed to OrderAdapter, so rows show up once the adapter is
	// notified. Each map carries the keys id, number, duration, commission, process, starttime,
	// status and workorderid, and the list is changed only inside postRows.
	public LinkedList<HashMap<String,Object>> mOrderList = new LinkedList<HashMap<String,Object>>();
	// Next page to request, starting at 1. With mLimit 10, a first page of 10 rows moves it to 2;
	// a later page of 7 rows leaves it at 2 and sends code 2, which turns load-more off.
	public int mPage = 1;
	// Page size sent as limit, and also the full-page test: only a reply with exactly this many
	// rows sends code 1 and moves the page on.
	public int mLimit = 10;
	private RelativeLayout mRelativeLayoutTip = null;
	private TextView mTip = null;
	private ProgressBar mTipProgressBar = null;
	private Button mBtnRetry = null;
	// Last load thread started; onRefresh and onLoadMore test whether it is still alive before
	// starting another.
	private Thread myThread;
	private String curTimeStr;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_order_fragment_3, container,false);  
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Credentials are read before anything else, since the load below and every later request
		// put them in the URL.
		mSharedPreferences = getActivity().getBaseContext().getSharedPreferences("Config", Context.MODE_PRIVATE);
		mToken = mSharedPreferences.getString("token","");
		mUid = mSharedPreferences.getString("uid","");
		
		//加载提示控件
		mRelativeLayoutTip = (RelativeLayout) getActivity().findViewById(R.id.rl_tip3);
		// The tip views are looked up in the activity's layout, not this fragment's view, and the
		// tip stays hidden in every handler case.
		mRelativeLayoutTip.setVisibility(View.GONE);
		mTip = (TextView) getActivity().findViewById(R.id.tip3);
		mTipProgressBar = (ProgressBar) getActivity().findViewById(R.id.tip_progressbar3);
		mBtnRetry = (Button) getActivity().findViewById(R.id.btn_retry3);
		//点击重试
		mBtnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mTip.setText("正在加载数据...");
				mTip.setTextColor(Color.rgb(121, 118, 117));//设置提示文字颜色
				mTipProgressBar.setVisibility(View.VISIBLE);
				onRefresh();
			}
		});
	
		try {
			// onInit declares Exception, so anything it throws while setting up is only printed
			// and the fragment still builds its list below.
			if (!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase("")) {
				onInit(mUid, mToken);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");     
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间     
		curTimeStr = formatter.format(curDate);  
		
		// The adapter and list view are set up after the first load thread has started. The
		// thread's rows and messages reach them only through myHandler.
		mOrderAdapter = new OrderAdapter(getActivity(),mOrderList);
		mListView = (XListView) getView().findViewById(R.id.xListView3);
		mListView.setAdapter(mOrderAdapter);
		mListView.setPullLoadEnable(true);
		// Pull-to-refresh is off and load-more ends up disabled. Only a handler code 1 (a full
		// page) turns load-more on.
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		mListView.setCacheColorHint(0);
		mListView.setPullLoadEnable(false);
		// The empty view shows while mOrderList has no rows, including after a refresh clears it.
		mListView.setEmptyView(getView().findViewById(R.id.listview_empty3));
		mListView.setRefreshTime(curTimeStr);
	}
	
	/* 启动时初始化数据 */
	public void onInit(final String uid,
			final String token)
			throws Exception {
		mTip.setText("正在加载数据...");
		mTip.setTextColor(Color.rgb(121, 118, 117));//设置提示文字颜色
		// Hides the tip and retry button before the request, so the first load runs with no
		// visible tip.
		mRelativeLayoutTip.setVisibility(View.GONE);
		mBtnRetry.setVisibility(View.GONE);
		myThread = new Thread() {
			@Override
			public void run() {
				try {
					// Uses the uid and token passed in and the current mPage, which is 1 at first
					// creation.
					String url = AppManager.getOldApi()+"/workorder-canceled?page="+mPage+"&limit="+mLimit+"&uid="+uid+"&token="+token;
					String result = HttpUtils.get(url);
					System.out.println("已取消工单初始返回值============="+result);
					Gson gson = new Gson(); 
					OrderBean bean = gson.fromJson(result, OrderBean.class);
					// Reply codes map to handler messages: SUCCESS with a full page sends 1, and
					// SUCCESS with a short or empty page sends 2. FAIL sends 3, NULL sends 2, and
					// any other code sends 0.
					if ("SUCCESS".equalsIgnoreCase(bean.getCode())) {
						int nCount = bean.getData().size();
						if (nCount > 0) {
							List<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
							for (int i = 0; i < nCount; i++) {
								HashMap<String, Object> item = new HashMap<String, Object>();
								item.put("id", bean.getData().get(i).getId());
								item.put("number", bean.getData().get(i).getNumber());
								item.put("duration", bean.getData().get(i).getDuration());
								item.put("commission", bean.getData().get(i).getCommission());
								item.put("process", bean.getData().get(i).getProcess());
								item.put("starttime", bean.getData().get(i).getStarttime());
								item.put("status", bean.getData().get(i).getStatus());
								item.put("workorderid", bean.getData().get(i).getWorkorderid());
								rows.add(item);
							}
							// The rows are posted before the message, so the handler's queue adds
							// them to the list ahead of the notify in that message's case.
							postRows(false, rows);

							// A count above mLimit matches neither branch, so no message is sent
							// for it.
							if (nCount == mLimit) {
								mPage++;
								Message message = myHandler.obtainMessage();
								message.what = 1;
								myHandler.sendMessage(message);
							} else if (nCount < mLimit) {
								Message message = myHandler.obtainMessage();
								message.what = 2;
								myHandler.sendMessage(message);
							}
						} else {
							Message message = myHandler.obtainMessage();
							message.what = 2;
							myHandler.sendMessage(message);
						}
					}else if ("FAIL".equalsIgnoreCase(bean.getCode())) {
						Message message = myHandler.obtainMessage();
						message.what = 3;
						myHandler.sendMessage(message);
					}else if ("NULL".equalsIgnoreCase(bean.getCode())) {
						Message message = myHandler.obtainMessage();
						message.what = 2;
						myHandler.sendMessage(message);
					} else {
						Message message = myHandler.obtainMessage();
						message.what = 0;
						myHandler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = myHandler.obtainMessage();
					message.what = 0;
					myHandler.sendMessage(message);
				}
			}
		};
		// A newly built thread is never alive, so this always starts it.
		if (!myThread.isAlive()) {
			myThread.start();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
    public void onResume() {
        super.onResume();  
        // Refreshes only while the page is the visible one; setUserVisibleHint calls back here
        // when the tab is shown.
        if (getUserVisibleHint()) {
			System.out.println("相当于Fragment的onResume");
	        try {
				if (!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase("")) {
					onRefresh();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
 
	@Override 
    public void setUserVisibleHint(boolean isVisibleToUser) 
    { 
        super.setUserVisibleHint(isVisibleToUser); 
        if (isVisibleToUser && isResumed()) 
        { 
            // On a paged tab, onResume can run while the page is hidden, so becoming visible again
            // repeats it. This reloads page 1 on each switch to this tab, unless a load still runs.
            onResume(); 
        }
        else if (!isVisibleToUser) 
        {
            // Hiding the page calls onPause, which only runs the superclass method.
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
	
	//列表刷新
	@Override
	public void onRefresh() {
		// While a load still runs (onInit's at the first showing, or a load-more) no second one
		// starts: both would fill the same list and race on mPage. The running load's reply stops
		// this one's spinner too.
		if (myThread != null && myThread.isAlive()) {
			return;
		}
		myThread = new Thread() {
			@Override
			public void run() {
				try {
					// Always asks for page 1, taking uid and token from the fields read at
					// creation.
					String url = AppManager.getOldApi()+"/workorder-canceled?page=1&limit=" + mLimit+"&uid="+mUid+"&token="+mToken;
					String result = HttpUtils.get(url);
					System.out.println("已取消工单刷新返回值============="+result);
					OrderBean bean = new Gson().fromJson(result, OrderBean.class);
					// The clear is queued once the reply is parsed and before its code is checked.
					// So every code empties the list, and only an exception in the request or
					// parse leaves the old rows in place.
					postRows(true, null);
					if ("SUCCESS".equalsIgnoreCase(bean.getCode())) {
						int nCount = bean.getData().size();
						if (nCount > 0) {
							List<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
							for (int i = 0; i < nCount; i++) {
								HashMap<String, Object> item = new HashMap<String, Object>();
								item.put("id", bean.getData().get(i).getId());
								item.put("number", bean.getData().get(i).getNumber());
								item.put("duration", bean.getData().get(i).getDuration());
								item.put("commission", bean.getData().get(i).getCommission());
								item.put("process", bean.getData().get(i).getProcess());
								item.put("starttime", bean.getData().get(i).getStarttime());
								item.put("status", bean.getData().get(i).getStatus());
								item.put("workorderid", bean.getData().get(i).getWorkorderid());
								rows.add(item);
							}
							postRows(false, rows);
							if (nCount == mLimit) {
								// After a full first page the next load-more must ask for page 2.
								// A short page leaves mPage alone, but load-more is turned off
								// then.
								mPage = 2;
								Message message = myHandler.obtainMessage();
								message.what = 1;
								myHandler.sendMessage(message);
							}else if (nCount < mLimit) {
								Message message = myHandler.obtainMessage();
								message.what = 2;
								myHandler.sendMessage(message);
							}
						} else {
							Message message = myHandler.obtainMessage();
							message.what = 2;
							myHandler.sendMessage(message);
						}
					}else if ("FAIL".equalsIgnoreCase(bean.getCode())) {
						Message message = myHandler.obtainMessage();
						message.what = 3;
						myHandler.sendMessage(message);
					} else if ("NULL".equalsIgnoreCase(bean.getCode())) {
						Message message = myHandler.obtainMessage();
						message.what = 2;
						myHandler.sendMessage(message);
					}else {
						Message message = myHandler.obtainMessage();
						message.what = 0;
						myHandler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = myHandler.obtainMessage();
					message.what = 0;
					myHandler.sendMessage(message);
				}
			}
		};
		if (!myThread.isAlive()) {
			myThread.start();
		}
		
	}

	//列表分页载入
	@Override
	public void onLoadMore() {
		// As in onRefresh, nothing starts while a load still runs.
		if (myThread != null && myThread.isAlive()) {
			return;
		}
		myThread = new Thread() {
			@Override
			public void run() {
				try {
					// Asks for mPage, which a full page from the previous load has already moved
					// on.
					String url = AppManager.getOldApi()+"/workorder-canceled?page=" + mPage+"&limit="+mLimit+"&uid="+mUid+"&token="+mToken;
					String result = HttpUtils.get(url);
					System.out.println("已取消工单分页返回值============="+result);
					Gson gson = new Gson(); 
					OrderBean bean = gson.fromJson(result, OrderBean.class);
					if ("SUCCESS".equalsIgnoreCase(bean.getCode())) {
						int nCount = bean.getData().size();
						if (nCount > 0) {
							List<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
							for (int i = 0; i < nCount; i++) {
								HashMap<String, Object> item = new HashMap<String, Object>();
								item.put("id", bean.getData().get(i).getId());
								item.put("number", bean.getData().get(i).getNumber());
								item.put("duration", bean.getData().get(i).getDuration());
								item.put("commission", bean.getData().get(i).getCommission());
								item.put("process", bean.getData().get(i).getProcess());
								item.put("starttime", bean.getData().get(i).getStarttime());
								item.put("status", bean.getData().get(i).getStatus());
								item.put("workorderid", bean.getData().get(i).getWorkorderid());
								rows.add(item);
							}
							// Appends without clearing, so page rows follow the rows already
							// shown.
							postRows(false, rows);

							if (nCount == mLimit) {
								mPage++;
								Message message = myHandler.obtainMessage();
								message.what = 1;
								myHandler.sendMessage(message);
							} else if (nCount < mLimit) {
								Message message = myHandler.obtainMessage();
								message.what = 2;
								myHandler.sendMessage(message);
							}
						} else {
							Message message = myHandler.obtainMessage();
							message.what = 2;
							myHandler.sendMessage(message);
						}
					}else if ("FAIL".equalsIgnoreCase(bean.getCode())) {
						Message message = myHandler.obtainMessage();
						message.what = 3;
						myHandler.sendMessage(message);
					}else if ("NULL".equalsIgnoreCase(bean.getCode())) {
						Message message = myHandler.obtainMessage();
						message.what = 2;
						myHandler.sendMessage(message);
					} else {
						Message message = myHandler.obtainMessage();
						message.what = 0;
						myHandler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = myHandler.obtainMessage();
					message.what = 0;
					myHandler.sendMessage(message);
				}
			}
		};
		if (!myThread.isAlive()) {
			myThread.start();
		}
		
	}

	// Created when the fragment is constructed, so it runs on the looper of that thread. The
	// posted rows and the status messages share its queue and run in the order they were sent.
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that arrives after the fragment has left its activity has no screen to
			// update (getActivity() is null then, and the toast would throw).
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				// Error path: load-more is turned off until a later full page. The adapter is
				// notified, since a refresh reply with an unknown code has already cleared the
				// list.
				mRelativeLayoutTip.setVisibility(View.GONE);
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(false);
				mOrderAdapter.notifyDataSetChanged();
				break;
			// A full page came back, so more may follow: load-more is turned on and the refresh
			// time is stamped.
			case 1:
				mRelativeLayoutTip.setVisibility(View.GONE);
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");     
				Date curDate = new Date(System.currentTimeMillis());//获取当前时间     
				curTimeStr = formatter.format(curDate);   
				mListView.setRefreshTime(curTimeStr);
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(true);
				mOrderAdapter.notifyDataSetChanged();
				break;
			// Short page, empty page or NULL code: nothing more to load, so load-more is turned
			// off while the time is still updated.
			case 2:
				mRelativeLayoutTip.setVisibility(View.GONE);
				SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");     
				Date curDate2 = new Date(System.currentTimeMillis());//获取当前时间     
				curTimeStr = formatter2.format(curDate2);   
				mListView.setRefreshTime(curTimeStr);
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(false);
				mOrderAdapter.notifyDataSetChanged();
				break;
			// FAIL code: the list stops loading and a long toast tells the user that token
			// validation failed.
			case 3:
				mRelativeLayoutTip.setVisibility(View.GONE);
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(false);
				mOrderAdapter.notifyDataSetChanged();
				Toast.makeText(getActivity(), "token验证失败", Toast.LENGTH_LONG).show();
				break;
			// No sender uses any other code.
			default:
				break;
			}
		}
	};

	/**
	 * The load threads hand their rows over here, so mOrderList changes only on the handler's
	 * thread, ahead of the message that notifies the adapter (a ListView laid out between a
	 * change of its rows and that notice throws).
	 */
	private void postRows(final boolean clear, final List<HashMap<String, Object>> rows) {
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				// A refresh posts its clear and its rows as two runnables; the clear always runs
				// first because it was posted first.
				if (clear) {
					mOrderList.clear();
				}
				// A null rows argument means clear only, as used by onRefresh before it knows the
				// reply code.
				if (rows != null) {
					mOrderList.addAll(rows);
				}
			}
		});
	}

}
