/*
 * Shows a pull-to-load list of records fetched page by page from the old API's workorder-completed
 * endpoint, using the uid and token stored in the "Config" preferences. onInit, onRefresh and
 * onLoadMore each start a worker thread that runs an HTTP GET, parses the reply with Gson into
 * OrderBean, hands the rows to postRows and sends myHandler a status code. The handler stops the
 * XListView's indicators, turns load-more on or off and notifies OrderAdapterNew, which reads the
 * shared mOrderList. mPage is the next page to fetch and mLimit the page size; a page that comes
 * back full means more may follow.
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
public class OrderFragment2 extends Fragment  implements XListView.IXListViewListener 
{

	private XListView mListView;
	private OrderAdapterNew  mOrderAdapter;
	// Holds the most recently started load thread; onResume checks it to skip a refresh while a
	// load still runs.
	private Thread myThread;
	// Time of the last load that ended with message 1 or 2, formatted for the list header.
	private String curTimeStr;

	// Rows shown by mOrderAdapter, which is given this same list; a refresh clears it and every
	// successful page appends to it.
	public   LinkedList<OrderBean.OrderListBean>  mOrderList = new LinkedList<OrderBean.OrderListBean>();
	// Next page to request, starting at 1; it advances only when a page returns exactly mLimit
	// rows, e.g. 10 rows on page 1 make it 2, while 4 rows leave it at 1 and end paging.
	public int mPage = 1;
	public int mLimit = 10; 
	private SharedPreferences mSharedPreferences;
	// mToken and mUid are read once in onActivityCreated and are not reloaded later.
	public String mToken;
	public String mUid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.activity_order_fragment_2, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		mSharedPreferences = getActivity().getBaseContext().getSharedPreferences( "Config", Context.MODE_PRIVATE);
		// Both default to an empty string, which the checks below and in onResume take as nothing
		// stored, so no load starts.
		mToken = mSharedPreferences.getString("token", ""); 
		mUid = mSharedPreferences.getString("uid", "");

		//初始化
		mRelativeLayoutTip = (RelativeLayout) getActivity().findViewById(R.id.rl_tip2);
		// The tip views are looked up in the activity's layout, not this fragment's, and the tip
		// bar starts hidden.
		mRelativeLayoutTip.setVisibility(View.GONE);
		mTip = (TextView) getActivity().findViewById(R.id.tip2);
		mTipProgressBar = (ProgressBar) getActivity().findViewById(R.id.tip_progressbar2);
		mBtnRetry = (Button) getActivity().findViewById(R.id.btn_retry2);
		mBtnRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retry shows the loading text and spinner, then reloads page 1 through onRefresh.
				mTip.setText("正在加载数据...");
				mTip.setTextColor(Color.rgb(121, 118, 117));
				mTipProgressBar.setVisibility(View.VISIBLE);
				onRefresh();
			}
		});


		//初始化
		try
		{
			// The load starts before mListView and mOrderAdapter are set below; the handler
			// touches them only when it handles a message, which on this same thread cannot happen
			// until this method returns.
			if(!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase(""))
			{
				onInit(mUid, mToken);
			}
		}
		catch (Exception e)
		{
			// onInit declares Exception, so a failure while starting the load is only logged.
			e.printStackTrace();
		} 
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		Date date = new Date(System.currentTimeMillis()); //获取当前时间
		curTimeStr = format.format(date);


		//XListView控件
		mOrderAdapter = new OrderAdapterNew(getActivity(), mOrderList);
		mListView = (XListView) getView().findViewById(R.id.xListView2);
		mListView.setAdapter(mOrderAdapter);
		mListView.setPullLoadEnable(true);
		// Pull-to-refresh is off, so page 1 reloads only through onResume, a visibility change or
		// the retry button.
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		// A cache color hint of 0 is transparent, so the list background shows while scrolling.
		mListView.setCacheColorHint(0);			
		// The second call wins: load-more stays off until a full page arrives and message 1 turns
		// it on.
		mListView.setPullLoadEnable(false);
		// The empty view is shown whenever the adapter has no rows.
		mListView.setEmptyView(getView().findViewById(R.id.listview_empty2));
		mListView.setRefreshTime(curTimeStr);
	}

	/**
	 * 初始化已完成工单数据
	 */

	public void onInit(final String uid, final String token) throws Exception
	{

		mTip.setText("正在加载数据...");
		mTip.setTextColor(Color.rgb(121, 118, 117));
		//文字提示与进度显示，隐藏错误时界面或第一次加载数据默认界面的“重试”按钮(仅在出错时显示)
		mRelativeLayoutTip.setVisibility(View.GONE); 
		mBtnRetry.setVisibility(View.GONE);
		myThread = new Thread() 
		{
			public void run() 
			{
				try 
				{
					// Requests mPage, which is 1 on a first load, with the uid and token passed in
					// rather than the fields.
					String url = AppManager.getOldApi() + "/workorder-completed?page=" + mPage + "&limit=" +mLimit + "&uid=" + uid + "&token=" + token;
					String strResult = HttpUtils.get(url);
					System.out.println("已完成工单初始返回值============="+ strResult);	
					OrderBean deserializedBean = new Gson().fromJson(strResult,  OrderBean.class);
					// A null code matches none of the strings and ends in message 0; a null data
					// list throws and ends in message 0 too.
					if("SUCCESS".equalsIgnoreCase(deserializedBean.getCode()))
					{
						int m = deserializedBean.getData().size();
						if(m > 0)
						{
							postRows(false, deserializedBean.getData());
							// Exactly mLimit rows means more may follow, so mPage advances; fewer,
							// e.g. 7 of 10, means this was the last page.
							if(m==mLimit)
							{
								mPage = mPage + 1;
								Message msg = myHandler.obtainMessage();
								msg.what = 1;
								myHandler.sendMessage(msg);
							}
							else if(m<mLimit)
							{
								Message msg = myHandler.obtainMessage();
								msg.what = 2; 
								myHandler.sendMessage(msg);
							}

						}
						else 
						{
							Message msg = myHandler.obtainMessage();
							msg.what = 2; 
							myHandler.sendMessage(msg);
						}
					}
					else if("FAIL".equalsIgnoreCase(deserializedBean.getCode()))
					{
						Message msg = myHandler.obtainMessage();
						msg.what = 3; 
						myHandler.sendMessage(msg);
					}
					else if("NULL".equalsIgnoreCase(deserializedBean.getCode()))
					{
						Message msg = myHandler.obtainMessage();
						msg.what = 2; 
						myHandler.sendMessage(msg);
					}
					else
					{
						Message msg = myHandler.obtainMessage();
						msg.what = 0; 
						myHandler.sendMessage(msg);
					}
				}
				catch (Exception e) 
				{
					// HTTP or parse errors land here as message 0, keeping the rows already shown.
					e.printStackTrace();
					Message msg = myHandler.obtainMessage();
					msg.what = 0;
					myHandler.sendMessage(msg);
				}
			};
		};
		if(!myThread.isAlive())
		{
			myThread.start();
		}	
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A resumed fragment that is not the visible page does not refresh, nor one whose load
		// still runs (onInit's, when the page is shown at once): both would add page 1.
		if (getUserVisibleHint())
		{
			System.out.println("相当于Fragment的onResume");
			try
			{
				// The && order means myThread is read only when both values are set, the case in
				// which onActivityCreated called onInit.
				if(!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase("") && !myThread.isAlive())
				{
					onRefresh();
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) 
	{
		super.setUserVisibleHint(isVisibleToUser);  
		// Becoming visible while resumed runs onResume, so each switch to this page reloads page 1
		// when a token and uid are stored and no load still runs.
		if (isVisibleToUser && isResumed())
		{  
			onResume();
		}  
		else if (!isVisibleToUser)
		{  
			onPause();
		}  
	}	

	@Override
	public void onPause()
	{
		// onStop, onPause and onDestroy only call super, so setUserVisibleHint's direct call to
		// onPause does nothing more.
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onRefresh() {

		myThread = new Thread() 
		{
			public void run() 
			{
				try 
				{
					// A refresh always asks for page 1 with the stored uid and token, whatever
					// mPage holds.
					String url = AppManager.getOldApi() + "/workorder-completed?page=1&limit=" +mLimit + "&uid=" + mUid + "&token=" + mToken;
					String strResult = HttpUtils.get(url);
					System.out.println("已完成工单刷新返回值============="+ strResult);	
					OrderBean deserializedBean = new Gson().fromJson(strResult,  OrderBean.class);
					// The clear is queued once a reply parses, before its code is checked, so even
					// a FAIL or unknown code empties the list, while an HTTP or parse exception
					// keeps the old rows.
					postRows(true, null);
					if("SUCCESS".equalsIgnoreCase(deserializedBean.getCode()))
					{
						int m = deserializedBean.getData().size();
						if(m > 0)
						{
							postRows(false, deserializedBean.getData());
							if(m==mLimit)
							{
								// Page 1 was just fetched in full, so the next load-more asks for
								// page 2; a short page leaves mPage as it was, with load-more off.
								mPage = 2;
								Message msg = myHandler.obtainMessage();
								msg.what = 1;
								myHandler.sendMessage(msg);
							}
							else if(m<mLimit)
							{
								Message msg = myHandler.obtainMessage();
								msg.what = 2; 
								myHandler.sendMessage(msg);
							}
						}
						else 
						{
							Message msg = myHandler.obtainMessage();
							msg.what = 2; 
							myHandler.sendMessage(msg);
						}
					}
					else if("FAIL".equalsIgnoreCase(deserializedBean.getCode()))
					{
						Message msg = myHandler.obtainMessage();
						msg.what = 3; 
						myHandler.sendMessage(msg);
					}
					else if("NULL".equalsIgnoreCase(deserializedBean.getCode()))
					{
						Message msg = myHandler.obtainMessage();
						msg.what = 2; 
						myHandler.sendMessage(msg);
					}
					else
					{
						Message msg = myHandler.obtainMessage();
						msg.what = 0; 
						myHandler.sendMessage(msg);
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					Message msg = myHandler.obtainMessage();
					msg.what = 0; 
					myHandler.sendMessage(msg);
				}
			};
		};
		if(!myThread.isAlive())
		{
			myThread.start();
		}	
	}

	@Override
	public void onLoadMore() {

		myThread = new Thread() 
		{
			public void run() 
			{
				try 
				{
					// mPage was advanced by the last full page, so this fetches the page after it;
					// rows are appended, never cleared.
					String url = AppManager.getOldApi() + "/workorder-completed?page=" + mPage + "&limit=" +mLimit + "&uid=" + mUid + "&token=" + mToken;
					String strResult = HttpUtils.get(url);		
					System.out.println("已完成工单分页返回值============="+ strResult);	
					OrderBean deserializedBean = new Gson().fromJson(strResult,  OrderBean.class);

					if("SUCCESS".equalsIgnoreCase(deserializedBean.getCode()))
					{
						int m = deserializedBean.getData().size();
						if(m > 0)
						{
							postRows(false, deserializedBean.getData());
							if(m==mLimit)
							{
								mPage = mPage + 1;
								Message msg = myHandler.obtainMessage();
								msg.what = 1; 
								myHandler.sendMessage(msg);
							}
							else if(m<mLimit)
							{
								Message msg = myHandler.obtainMessage();
								msg.what = 2; 
								myHandler.sendMessage(msg);
							}
						}
						else
						{
							Message msg = myHandler.obtainMessage();
							msg.what = 2; 
							myHandler.sendMessage(msg);
						}
					}
					else if("FAIL".equalsIgnoreCase(deserializedBean.getCode()))
					{
						Message msg = myHandler.obtainMessage();
						msg.what = 3; 
						myHandler.sendMessage(msg);
					}
					else if("NULL".equalsIgnoreCase(deserializedBean.getCode()))
					{
						Message msg = myHandler.obtainMessage();
						msg.what = 2; 
						myHandler.sendMessage(msg);
					}
					else
					{
						Message msg = myHandler.obtainMessage();
						msg.what = 0; 
						myHandler.sendMessage(msg);
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
					Message msg = myHandler.obtainMessage();
					msg.what = 0;
					myHandler.sendMessage(msg);
				}
			};
		};
		if(!myThread.isAlive())
		{
			myThread.start();
		}	
	}

	//Android 中的线程分为两种：UI线程和工作线程。UI线程有两个职责：一是控制用户界面，二是处理用户事件；除了UI 线程之外的线程都是工作线程，工作线程不能直接使用Android 提供的UI控件（如ImageView，EditText 等）。
	private Handler myHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			// The worker threads report through what: 0 means an unknown code or an exception, 1 a
			// full page (more may follow), 2 a short, empty or "NULL" result (no more pages), and
			// 3 a "FAIL" code, shown as a token error.
			// The screen was left before the reply came: nothing to show.
			if (getActivity() == null)
			{
				return;
			}
			switch(msg.what)
			{
			// Unlike cases 1 and 2 this leaves the refresh time unchanged.
			case 0:
				mRelativeLayoutTip.setVisibility(View.GONE);
				// Both indicators are stopped whichever load sent the message, since one handler
				// serves all three.
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(false);
				// A refresh may have emptied the list before this code.
				mOrderAdapter.notifyDataSetChanged();
				break;

			case 1:
				mRelativeLayoutTip.setVisibility(View.GONE);
				SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
				Date date1 = new Date(System.currentTimeMillis()); //获取当前时间
				curTimeStr = simpleDateFormat1.format(date1);
				mListView.setRefreshTime(curTimeStr);
				mListView.stopRefresh();
				mListView.stopLoadMore();
				// A full page means another may exist, so the footer's load-more is enabled; mPage
				// already points at that page.
				mListView.setPullLoadEnable(true);
				mOrderAdapter.notifyDataSetChanged();
				break;

			case 2:
				mRelativeLayoutTip.setVisibility(View.GONE);
				SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
				Date date2 = new Date(System.currentTimeMillis()); //获取当前时间
				curTimeStr = simpleDateFormat2.format(date2);
				mListView.setRefreshTime(curTimeStr);
				mListView.stopRefresh();
				mListView.stopLoadMore();
				// No further page exists, so load-more goes off; an empty list then shows
				// listview_empty2.
				mListView.setPullLoadEnable(false);
				mOrderAdapter.notifyDataSetChanged();
				break;

			case 3:
				mRelativeLayoutTip.setVisibility(View.GONE);
				mListView.stopRefresh();
				mListView.stopLoadMore();
				mListView.setPullLoadEnable(false);
				mOrderAdapter.notifyDataSetChanged();
				// After a refresh this toast appears over an emptied list, since onRefresh clears
				// the rows before checking the code.
				Toast.makeText(getActivity(), "token验证失败", Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		}
	};

	// Tip bar with its text, spinner and retry button, found in onActivityCreated; onInit hides
	// both the bar and the button.
	private RelativeLayout mRelativeLayoutTip = null;
	private TextView mTip = null;
	private ProgressBar mTipProgressBar = null;
	private Button mBtnRetry = null;

	/**
	 * The load threads hand their rows over here, so mOrderList changes only on the handler's
	 * thread, ahead of the message that notifies the adapter (a ListView laid out between a
	 * change of its rows and that notice throws).
	 */
	private void postRows(final boolean clear, final List<OrderBean.OrderListBean> rows) {
		// Runs on the handler's looper, the same queue that later receives the worker's status
		// message.
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				if (clear) {
					mOrderList.clear();
				}
				// onRefresh passes null with clear set, so that call only empties the list.
				if (rows != null) {
					mOrderList.addAll(rows);
				}
			}
		});
	}

}
