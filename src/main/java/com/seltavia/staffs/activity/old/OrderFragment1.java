/*
 * Shows the user's work-order feedback list in a paged XListView, loaded from the old API's
 * workorder-feedback endpoint with the uid and token stored in the "Config" preferences.
 * onActivityCreated starts the first load through onInit. Later loads come from onResume, the
 * retry button and the list's load-more callback, which go through onRefresh and onLoadMore. Each
 * load runs on a background thread kept in myThread, and onRefresh and onLoadMore start nothing
 * while that thread is alive. A load turns each returned order into a HashMap, queues the rows
 * onto myHandler with postRows, then sends a numbered message that myHandler turns into list and
 * tip-view updates, while mPage carries the next page number from one load to the next.
 */
package com.seltavia.staffs.activity.old;

import android.annotation.SuppressLint;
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

/**
 * As the XListView listener, the list's refresh and load-more callbacks arrive in onRefresh and
 * onLoadMore below.
 */
@SuppressLint({"HandlerLeak", "NewApi"})
public class OrderFragment1 extends Fragment implements XListView.IXListViewListener{
	private SharedPreferences mSharedPreferences;
	// Read once in onActivityCreated; if either is empty, neither the first load nor the onResume
	// refresh runs, though the retry button still calls onRefresh.
	public String mToken,mUid;
	private XListView mListView;
	private OrderAdapter mOrderAdapter;
	// Shared with mOrderAdapter as its data; each row has the keys id, number, duration,
	// commission, process, starttime, status and workorderid, and is only added or removed inside
	// postRows.
	public LinkedList<HashMap<String, Object>> mOrderList = new LinkedList<HashMap<String, Object>>();
	private String curTimeStr;
	// Next page for onInit and onLoadMore, starting at 1; with mLimit 10, a refresh returning 10
	// rows sets it to 2, and a load-more of page 2 returning 10 more moves it to 3.
	public int mPage=1;
	// Page size: a reply of exactly mLimit rows is taken to mean more may follow, fewer means the
	// end.
	public int mLimit=10;
	// The load thread most recently started, used by onRefresh and onLoadMore to tell whether a
	// load is still running.
	private Thread myThread;
	
	//定义各个相关控件组件     
	private RelativeLayout mRelativeLayoutTip = null;
	private TextView mTip = null;
	private ProgressBar mTipProgressBar = null;
	private Button mBtnRetry = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_order_fragment_1, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Token and uid default to empty strings when nothing has been stored.
		mSharedPreferences = getActivity().getBaseContext().getSharedPreferences("Config", getActivity().getBaseContext().MODE_PRIVATE);
		mToken = mSharedPreferences.getString("token", "");
		mUid = mSharedPreferences.getString("uid", "");
		
		//绑定各个相关控件组件
        mRelativeLayoutTip = (RelativeLayout) getActivity().findViewById(R.id.rl_tip1);
        mRelativeLayoutTip.setVisibility(View.GONE);
        mTip = (TextView) getActivity().findViewById(R.id.tip1);
        mTipProgressBar = (ProgressBar)getActivity().findViewById(R.id.tip_progressbar1);
        mBtnRetry = (Button) getActivity().findViewById(R.id.btn_retry1);
        
/* 绑定重试事件 */
        mBtnRetry.setOnClickListener(new View.OnClickListener() {           
        	@Override
        	public void onClick(View v) {
        		// Puts the tip back in its loading state before asking for page 1 again; if a load
        		// is still running, onRefresh returns and that load's reply settles the views.
        		mTip.setText("正在加载数据...");
                mTip.setTextColor(Color.rgb(121, 118, 117));
                mTipProgressBar.setVisibility(View.VISIBLE);
        		onRefresh();
        	}    		
    	});
        
      //第一次进入页面加载数据
    	try {
			if (!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase("")) {
				// The thread starts before mOrderAdapter and mListView are set below; myHandler
				// only touches them when it handles the reply's messages, so they have to exist by
				// then.
				onInit(mUid, mToken);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Pattern gives year, month and day with their Chinese unit characters, then a 24-hour
		// time, shown as the list's last refresh time.
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		curTimeStr = dateformat.format(curDate);
		
		mOrderAdapter = new OrderAdapter(getActivity(), mOrderList);
		mListView = (XListView) getView().findViewById(R.id.xListView1);
		mListView.setAdapter(mOrderAdapter);
		mListView.setPullLoadEnable(true);
		// Pull-to-refresh is off, so refreshes come from onResume, setUserVisibleHint and the
		// retry button.
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		mListView.setCacheColorHint(0);
		mListView.setPullLoadEnable(false);//默认不加载更多
		mListView.setEmptyView(getView().findViewById(R.id.listview_empty1));//设置空视图
		mListView.setRefreshTime(curTimeStr);
	}

	// Loads page mPage with the uid and token passed in rather than the fields, and appends to
	// mOrderList without clearing it first.
	public void onInit(final String uid, final String token) throws Exception {
		mTip.setText("正在加载数据...");
        mTip.setTextColor(Color.rgb(121, 118, 117));
        mRelativeLayoutTip.setVisibility(View.GONE);
        mBtnRetry.setVisibility(View.GONE);
		myThread = new Thread() {
			public void run() {
				try {
					// Page, page size and credentials all travel as query parameters.
					String curUrl = AppManager.getOldApi()+"/workorder-feedback?page="+ mPage +"&limit="+ mLimit +"&uid="+ uid +"&token="+ token;
					String result = HttpUtils.get(curUrl);
					// The token is masked in the logged URL.
					System.out.println("反馈中工单初始返回值============="+result+",url="+curUrl.replace("&token="+ token, "&token=***"));
					Gson gson = new Gson();
					OrderBean body = gson.fromJson(result, OrderBean.class);
					// Reply codes map to messages: SUCCESS with rows gives 1 or 2, SUCCESS with no
					// rows and NULL give 2, FAIL gives 3, any other code gives 0.
					if ("SUCCESS".equalsIgnoreCase(body.getCode())) {
						int size = body.getData().size();
						if (size>0) {
							List<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
							for (int i = 0; i < size; i++) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("id", body.getData().get(i).getId());
								map.put("number", body.getData().get(i).getNumber());
								map.put("duration", body.getData().get(i).getDuration());
								map.put("commission", body.getData().get(i).getCommission());
								map.put("process", body.getData().get(i).getProcess());
								map.put("starttime", body.getData().get(i).getStarttime());
								map.put("status", body.getData().get(i).getStatus());
								map.put("workorderid", body.getData().get(i).getWorkorderid());
								rows.add(map);
							}
							// Rows are queued ahead of the message sent below, so mOrderList
							// already holds them when myHandler notifies the adapter.
							postRows(false, rows);
							// With mLimit 10, 10 rows advance mPage and turn load-more on (1); 4
							// rows mean the last page (2).
							if(size == mLimit){
								mPage++;
								Message msg = myHandler.obtainMessage();
								msg.what = 1;
								myHandler.sendMessage(msg);
							}else if(size < mLimit){
								//加载成功，但是没有更多了，隐藏加载更多按钮
								Message msg = myHandler.obtainMessage();
								msg.what = 2;
								myHandler.sendMessage(msg);
							}
						} else {
							//加载完全部数据
							Message msg = myHandler.obtainMessage();
							msg.what = 2;
							myHandler.sendMessage(msg);
						}
					} else if ("FAIL".equalsIgnoreCase(body.getCode())) {
						Message msg = myHandler.obtainMessage();
						msg.what = 3;
						myHandler.sendMessage(msg);
					} else if("NULL".equalsIgnoreCase(body.getCode())){
						//data为空
						Message msg = myHandler.obtainMessage();
						msg.what = 2;
						myHandler.sendMessage(msg);
					}else {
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
		if (!myThread.isAlive()) {
			myThread.start();
		}
	}

	// Created in a field initializer, so its messages run on the looper of the thread that built
	// the fragment; every case stops both list spinners and notifies the adapter of the rows
	// postRows queued earlier.
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A reply that arrives after the fragment has left its activity has no screen to
			// update (getActivity() is null then, and the toast would throw).
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			// Error or unknown reply: load-more is turned off and the refresh time is left as it
			// was.
			case 0:
				mRelativeLayoutTip.setVisibility(View.GONE);
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(false);
				// A refresh reply with an unknown code has already cleared the list.
				mOrderAdapter.notifyDataSetChanged();
				break;
			// A full page arrived: the refresh time is stamped and load-more is turned on for the
			// page mPage now points to.
			case 1:
				mRelativeLayoutTip.setVisibility(View.GONE);
				SimpleDateFormat dateformat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
				Date curDate = new Date(System.currentTimeMillis());
				curTimeStr = dateformat.format(curDate);
				mListView.setRefreshTime(curTimeStr);
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(true);
				mOrderAdapter.notifyDataSetChanged();
				break;
			// Fewer rows than mLimit, no rows, or a NULL code: the refresh time is stamped and
			// load-more is turned off, since nothing more is expected.
			case 2:
				mRelativeLayoutTip.setVisibility(View.GONE);
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
				Date date = new Date(System.currentTimeMillis());
				curTimeStr = formatter.format(date);
				mListView.setRefreshTime(curTimeStr);
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(false);
				mOrderAdapter.notifyDataSetChanged();
				break;
			// The server rejected the token; besides the toast, load-more is turned off.
			case 3:
				mRelativeLayoutTip.setVisibility(View.GONE);
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(false);
				mOrderAdapter.notifyDataSetChanged();
				Toast.makeText(getActivity(), "token验证失败", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the page the user can see refreshes; at the first showing, onInit's thread is
		// usually still running, so this onRefresh returns at once.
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
	};
	

	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            onResume();
        }else if(!isVisibleToUser){
        	onPause();
        }
    }
    
	@Override  
	public void onPause() {
	    super.onPause();
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 刷新
	 */
	@Override
	public void onRefresh() {
		// While a load still runs (onInit's at the first showing, or a load-more) no second one
		// starts: both would fill the same list and race on mPage. The running load's reply stops
		// this one's spinner too.
		if (myThread != null && myThread.isAlive()) {
			return;
		}
		myThread = new Thread() {
			public void run() {
				try {
					// Always page 1, built from the fields, not from onInit's arguments.
					String curUrl = AppManager.getOldApi()+"/workorder-feedback?page=1&limit="+ mLimit +"&uid="+ mUid +"&token="+ mToken;
					String result = HttpUtils.get(curUrl);
					System.out.println("反馈中工单刷新返回值============="+result);
					Gson gson = new Gson();
					OrderBean body = gson.fromJson(result, OrderBean.class);
					// The clear is queued before the code is checked, so a FAIL, NULL or unknown
					// reply also empties the list; only a failed request or a parse error leaves
					// the old rows in place.
					postRows(true, null);//清空本地列表缓存数据
					if ("SUCCESS".equalsIgnoreCase(body.getCode())) {
						int size = body.getData().size();
						if (size>0) {
							List<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
							for (int i = 0; i < size; i++) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("id", body.getData().get(i).getId());
								map.put("number", body.getData().get(i).getNumber());
								map.put("duration", body.getData().get(i).getDuration());
								map.put("commission", body.getData().get(i).getCommission());
								map.put("process", body.getData().get(i).getProcess());
								map.put("starttime", body.getData().get(i).getStarttime());
								map.put("status", body.getData().get(i).getStatus());
								map.put("workorderid", body.getData().get(i).getWorkorderid());
								rows.add(map);
							}
							postRows(false, rows);
							if(size == mLimit){
								// Page 1 has just been loaded, so the next load-more asks for page
								// 2.
								mPage=2;
								Message msg = myHandler.obtainMessage();
								msg.what = 1;
								myHandler.sendMessage(msg);
							}else if(size < mLimit){
								//加载成功，但是没有更多了，隐藏加载更多按钮
								Message msg = myHandler.obtainMessage();
								msg.what = 2;
								myHandler.sendMessage(msg);
							}
						} else {
							//刷新后，没有数据了，隐藏加载更多按钮
							Message msg = myHandler.obtainMessage();
							msg.what = 2;
							myHandler.sendMessage(msg);
						}
					} else if ("FAIL".equalsIgnoreCase(body.getCode())) {
						Message msg = myHandler.obtainMessage();
						msg.what = 3;
						myHandler.sendMessage(msg);
					} else if("NULL".equalsIgnoreCase(body.getCode())){
						//刷新后，data为空
						Message msg = myHandler.obtainMessage();
						msg.what = 2;
						myHandler.sendMessage(msg);
					}else {
						Message msg = myHandler.obtainMessage();//刷新异常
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
		if (!myThread.isAlive()) {
			myThread.start();
		}

	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		// As in onRefresh, nothing starts while a load still runs.
		if (myThread != null && myThread.isAlive()) {
			return;
		}
		myThread = new Thread() {
			public void run() {
				try {
					// Asks for the page that the last full page pointed to.
					String curUrl = AppManager.getOldApi()+"/workorder-feedback?page="+ mPage +"&limit="+ mLimit +"&uid="+ mUid +"&token="+ mToken;
					String result = HttpUtils.get(curUrl);
					System.out.println("反馈中工单分页返回值============="+result);
					Gson gson = new Gson();
					OrderBean body = gson.fromJson(result, OrderBean.class);
					if ("SUCCESS".equalsIgnoreCase(body.getCode())) {
						int size = body.getData().size();
						if (size>0) {
							List<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
							for (int i = 0; i < size; i++) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("id", body.getData().get(i).getId());
								map.put("number", body.getData().get(i).getNumber());
								map.put("duration", body.getData().get(i).getDuration());
								map.put("commission", body.getData().get(i).getCommission());
								map.put("process", body.getData().get(i).getProcess());
								map.put("starttime", body.getData().get(i).getStarttime());
								map.put("status", body.getData().get(i).getStatus());
								map.put("workorderid", body.getData().get(i).getWorkorderid());
								rows.add(map);
							}
							// Added after the rows already shown; nothing is cleared.
							postRows(false, rows);
							if(size == mLimit){
								// A full page means page mPage + 1 may exist; a short page ends
								// paging through message 2 below.
								mPage++;
								Message msg = myHandler.obtainMessage();
								msg.what = 1;
								myHandler.sendMessage(msg);
							}else if(size < mLimit){
								//加载成功，但是没有更多了，隐藏加载更多按钮
								Message msg = myHandler.obtainMessage();
								msg.what = 2;
								myHandler.sendMessage(msg);
							}
						} else {
							//加载完全部数据
							Message msg = myHandler.obtainMessage();
							msg.what = 2;
							myHandler.sendMessage(msg);
						}
					} else if ("FAIL".equalsIgnoreCase(body.getCode())) {
						Message msg = myHandler.obtainMessage();
						msg.what = 3;
						myHandler.sendMessage(msg);
					} else if("NULL".equalsIgnoreCase(body.getCode())){
						//data为空
						Message msg = myHandler.obtainMessage();
						msg.what = 2;
						myHandler.sendMessage(msg);
					}else {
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
		if (!myThread.isAlive()) {
			myThread.start();
		}
	}

	/**
	 * The load threads hand their rows over here, so mOrderList changes only on the handler's
	 * thread, ahead of the message that notifies the adapter (a ListView laid out between a
	 * change of its rows and that notice throws).
	 */
	private void postRows(final boolean clear, final List<HashMap<String, Object>> rows) {
		// Runnables and messages sent to myHandler run in the order they were queued, so a
		// refresh's clear, then its rows, then its message, arrive in that order.
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				// A refresh posts the clear and its rows as two separate calls, so the old rows
				// are removed before the new ones are added.
				if (clear) {
					mOrderList.clear();
				}
				// A null rows argument means only clear.
				if (rows != null) {
					mOrderList.addAll(rows);
				}
			}
		});
	}

}
