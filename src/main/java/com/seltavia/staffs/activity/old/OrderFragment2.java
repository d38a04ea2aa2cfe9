/*
 * Shows a paged list of completed work orders from the old API in an XListView. Each load runs on
 * a background thread: onInit at first showing, onRefresh from resume, page switches or the retry
 * button, and onLoadMore when the list pulls for more. The thread parses the JSON reply with Gson
 * into OrderBean, hands the rows to postRows and then sends a status code to myHandler. On its own
 * looper the handler updates mOrderList, stops the list's spinners, stamps the refresh time and
 * turns load-more on or off. The loads share mPage, mOrderList and myThread, and onRefresh and
 * onLoadMore start nothing while myThread is still alive.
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

@SuppressLint({"HandlerLeak", "NewApi"})
public class OrderFragment2 extends Fragment implements XListView.IXListViewListener {

    // Holds the "Config" preferences; token and uid are read from it only in onActivityCreated, so
    // later changes to them are not seen by this fragment until that runs again.
    private SharedPreferences mSharedPreferences;
    // Read by the load threads to build request URLs; both must be non-empty before
    // onActivityCreated or onResume will start a load.
    public String mToken, mUid;
    // The current load thread; onRefresh and onLoadMore check isAlive on it so two loads never
    // fill mOrderList or move mPage at once.
    private Thread myThread;
    // The adapter is given this same list, and this class changes it only inside postRows'
    // runnable on the handler's thread, never from a load thread directly.
    public LinkedList<HashMap<String, Object>> mOrderList = new LinkedList<HashMap<String, Object>>();
    private OrderAdapter mOrderAdapter;
    // Next page to ask for: onInit and onLoadMore request mPage and add one after a full page,
    // while onRefresh always asks for page 1 and then sets 2. With mLimit 10, a refresh returning
    // 10 rows leaves mPage 2, a load-more returning 10 more makes it 3, and a short page leaves it
    // unchanged.
    public int mPage = 1;
    // Rows per page; a reply with exactly this many rows is taken to mean more may follow, and
    // fewer means the end.
    public int mLimit = 10;
    // Local time to the second in the pattern below; handed to the list through setRefreshTime at
    // setup and after each reply with code 1 or 2.
    private String curTimeStr;
    private XListView mListView;

    // These four views are looked up in the activity's view tree in onActivityCreated, so they
    // stay null until then.
    private RelativeLayout mRelativeLayoutTip = null;
    private TextView mTip = null;
    private ProgressBar mTipProgressBar = null;
    private Button mBtnRetry = null;

    //hander更新UI
    private Handler myHandler = new Handler() {
        // Runs on the handler's looper, so every view and adapter call happens there. Each branch
        // hides the tip and stops both spinners; the branches differ in the refresh time, whether
        // load-more stays on, and the toast.
        public void handleMessage(Message msg) {
            // A reply that arrives after the fragment has left its activity has no screen to
            // update (getActivity() is null then, and the toast would throw).
            if (getActivity() == null) {
                return;
            }
            //读取错误(0)，有更多数据(1)，无更多数据(2)，token验证失败(3)
            switch (msg.what) {
                // Code 0 covers exceptions and any unknown response code. It stops both spinners
                // and turns load-more off. It notifies the adapter too, since a refresh reply
                // with an unknown code has already cleared the list.
                case 0:
                    mRelativeLayoutTip.setVisibility(View.GONE);// 隐藏tip
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(false);
                    mOrderAdapter.notifyDataSetChanged();
                    break;
                // Sent after a full page, so load-more is turned on and the next pull runs
                // onLoadMore for the already advanced mPage.
                case 1: //有更多数据
                    mRelativeLayoutTip.setVisibility(View.GONE);// 隐藏tip
                    SimpleDateFormat sDateFormat1 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                    Date date1 = new Date(System.currentTimeMillis());
                    curTimeStr = sDateFormat1.format(date1);
                    mListView.setRefreshTime(curTimeStr);
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(true); //允许加载
                    mOrderAdapter.notifyDataSetChanged();
                    break;
                // Sent for a short page, an empty page, or a reply with code NULL; load-more is
                // turned off, so no further pages are asked for until a refresh succeeds with a
                // full page.
                case 2: //无更多数据
                    mRelativeLayoutTip.setVisibility(View.GONE);// 隐藏tip
                    SimpleDateFormat sDateFormat2 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                    Date date2 = new Date(System.currentTimeMillis());
                    curTimeStr = sDateFormat2.format(date2);
                    mListView.setRefreshTime(curTimeStr);
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(false); //禁止加载
                    mOrderAdapter.notifyDataSetChanged();
                    break;
                // Sent when the reply code is FAIL; the list is not reloaded here, only the
                // spinners stop and a toast is shown.
                case 3: //token验证失败
                    mRelativeLayoutTip.setVisibility(View.GONE);// 隐藏tip
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(false); //禁止加载
                    mOrderAdapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), "token验证失败", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here because the fragment manager adds the returned view to its
        // container itself.
        return inflater.inflate(R.layout.activity_order_fragment_2, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //获取当前token
        mSharedPreferences = getActivity().getBaseContext().getSharedPreferences("Config", Context.MODE_PRIVATE);
        mToken = mSharedPreferences.getString("token", ""); //没找到键对应的值就返回默认值
        mUid = mSharedPreferences.getString("uid", "");

        //初始化提示
        mRelativeLayoutTip = (RelativeLayout) getActivity().findViewById(R.id.rl_tip2);
        mRelativeLayoutTip.setVisibility(View.GONE);// 隐藏tip
        mTip = (TextView) getActivity().findViewById(R.id.tip2);// 获取
        mTipProgressBar = (ProgressBar) getActivity().findViewById(R.id.tip_progressbar2);
        mBtnRetry = (Button) getActivity().findViewById(R.id.btn_retry2);
        // Retry shows the loading text and spinner, then goes through onRefresh, so a load still
        // in progress makes the press do nothing.
        mBtnRetry.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTip.setText("正在加载数据...");
                mTip.setTextColor(Color.rgb(121, 118, 117));
                mTipProgressBar.setVisibility(View.VISIBLE);
                OrderFragment2.this.onRefresh();
            }
        });

        try {
            // onInit starts before the adapter and list view below exist. As long as myHandler
            // belongs to this same thread, its rows and status message run only after this method
            // has returned and set them up.
            if (!(mToken.equalsIgnoreCase("") || mUid.equalsIgnoreCase(""))) { //否则当作是有token
                onInit(mUid, mToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //初始化时间
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        curTimeStr = sDateFormat.format(date);

        //初始化XListView
        mOrderAdapter = new OrderAdapter(getActivity(), mOrderList);
        mListView = (XListView) getView().findViewById(R.id.xListView2);
        mListView.setAdapter(mOrderAdapter);
        mListView.setPullLoadEnable(true);
        // With pull-down refresh off, reloads of page one come only from onResume, page switches
        // and the retry button.
        mListView.setPullRefreshEnable(false); //禁止下拉刷新
        mListView.setXListViewListener(this); //自定义刷新事件
        mListView.setCacheColorHint(0);
        // This later call wins, so load-more stays off until a reply with code 1 turns it on.
        mListView.setPullLoadEnable(false);  //禁用上拉刷新
        // Shown by the list while the adapter has no rows, such as before the first reply or after
        // a refresh that cleared the list.
        mListView.setEmptyView(getView().findViewById(R.id.listview_empty2));
        mListView.setRefreshTime(curTimeStr);
    }

    //初始化run方法
    public void onInit(final String uid, final String token) throws Exception {
        mTip.setText("正在加载数据...");
        mTip.setTextColor(Color.rgb(121, 118, 117));
        mRelativeLayoutTip.setVisibility(View.GONE);
        mBtnRetry.setVisibility(View.GONE);
        myThread = new Thread() {
            public void run() {
                try {
                    //开始查询
                    String url = AppManager.getOldApi() + "/workorder-completed?page=" + mPage + "&limit=" + mLimit + "&uid=" + uid + "&token=" + token;
                    String jsonString = HttpUtils.get(url);
                    System.out.println("已完成工单初始返回值=============" + jsonString);

                    // An exception from the fetch or the parse falls to the catch below and
                    // becomes message 0, leaving the rows as they were.
                    OrderBean myBean = (new Gson()).fromJson(jsonString, OrderBean.class);
                    // The reply code is matched ignoring case: SUCCESS carries rows, FAIL means
                    // the token check failed, NULL means no more data, and any other code is sent
                    // as 0.
                    if ("SUCCESS".equalsIgnoreCase(myBean.getCode())) {
                        int dataSize = myBean.getData().size();
                        if (dataSize > 0) { //循环拆分数组为Arraylist
                            List<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
                            for (int i = 0; i < dataSize; i++) {
                                // Each order becomes a map under these eight keys, the form the
                                // adapter is handed.
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("id", myBean.getData().get(i).getId());
                                map.put("number", myBean.getData().get(i).getNumber());
                                map.put("duration", myBean.getData().get(i).getDuration());
                                map.put("commission", myBean.getData().get(i).getCommission());
                                map.put("process", myBean.getData().get(i).getProcess());
                                map.put("starttime", myBean.getData().get(i).getStarttime());
                                map.put("status", myBean.getData().get(i).getStatus());
                                map.put("workorderid", myBean.getData().get(i).getWorkorderid());
                                rows.add(map);
                            }
                            // Posted before the status message, so the handler's queue adds the
                            // rows before the message that notifies the adapter.
                            postRows(false, rows);
                            // With mLimit 10, 10 rows advance mPage and send 1, while 7 rows leave
                            // mPage and send 2.
                            if (dataSize == mLimit) { //还有够10条数据可读，准备读取下一页
                                mPage++;
                                Message msg = myHandler.obtainMessage();
                                msg.what = 1;
                                myHandler.sendMessage(msg);
                            } else if (dataSize < mLimit) { //无数据可读后移除loading
                                Message msg = myHandler.obtainMessage();
                                msg.what = 2;
                                myHandler.sendMessage(msg);
                            }
                        } else { //0条以下情况，一般不存在这种情况
                            Message msg = myHandler.obtainMessage();
                            msg.what = 2;
                            myHandler.sendMessage(msg);
                        }
                    } else if ("FAIL".equalsIgnoreCase(myBean.getCode())) { //token验证失败
                        Message msg = myHandler.obtainMessage();
                        msg.what = 3;
                        myHandler.sendMessage(msg);
                    } else if ("NULL".equalsIgnoreCase(myBean.getCode())) { //已无更多数据
                        Message msg = myHandler.obtainMessage();
                        msg.what = 2;
                        myHandler.sendMessage(msg);
                    } else { //其他情况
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

    //===========================================================================================================
    //Fragment 生命周期
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        //不能简单的在onCreateView中判断isVisibleToUser来判断相当于Fragment的onResume。
        //除非ViewPager设置了setOffscreenPageLimit(1),则该方法可伪代替onResume
        //否则应在onResume中使用 getUserVisibleHint()代替
        if (getUserVisibleHint()) {
            System.out.println("相当于Fragment的onResume");
            try {
                // Each resume of the visible page reloads from page one, replacing the rows shown.
                if (!(mToken.equalsIgnoreCase("") || mUid.equalsIgnoreCase(""))) { //否则当作是有token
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
        // When the pager switches pages this hook runs. Forwarding to onResume makes each switch
        // to this page reload page one (unless a load still runs), and the isResumed check keeps
        // it from running before onActivityCreated has set up the views.
        if (isVisibleToUser && isResumed()) { //可见并且已启动(部分调用在onCreate后)
            onResume();
        } else if (!isVisibleToUser) {
            // onPause here only passes to the superclass, so a running load keeps going and its
            // reply still updates the list after the page is hidden.
            onPause();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * 下拉刷新
     */
    public void onRefresh() {
        // While a load still runs (onInit's at the first showing, or a load-more) no second one
        // starts: both would fill the same list and race on mPage. The running load's reply stops
        // this one's spinner too.
        if (myThread != null && myThread.isAlive()) {
            return;
        }
        // Replaces the finished thread, so the next isAlive check looks at this load.
        myThread = new Thread() {
            public void run() {
                try {
                    //开始查询
                    String jsonString = HttpUtils.get(AppManager.getOldApi() + "/workorder-completed?page=1&limit=" + mLimit + "&uid=" + mUid + "&token=" + mToken);
                    System.out.println("已完成工单刷新返回值=============" + jsonString);

                    OrderBean myBean = (new Gson()).fromJson(jsonString, OrderBean.class);
                    // The clear is posted as soon as the reply parses, before its code is checked,
                    // so any code other than SUCCESS with rows leaves the list empty; a failed
                    // fetch or parse throws first and keeps the old rows.
                    postRows(true, null);
                    if ("SUCCESS".equalsIgnoreCase(myBean.getCode())) {
                        int dataSize = myBean.getData().size();
                        if (dataSize > 0) { //循环拆分数组为Arraylist
                            List<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
                            for (int i = 0; i < dataSize; i++) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("id", myBean.getData().get(i).getId());
                                map.put("number", myBean.getData().get(i).getNumber());
                                map.put("duration", myBean.getData().get(i).getDuration());
                                map.put("commission", myBean.getData().get(i).getCommission());
                                map.put("process", myBean.getData().get(i).getProcess());
                                map.put("starttime", myBean.getData().get(i).getStarttime());
                                map.put("status", myBean.getData().get(i).getStatus());
                                map.put("workorderid", myBean.getData().get(i).getWorkorderid());
                                rows.add(map);
                            }
                            postRows(false, rows);
                            if (dataSize == mLimit) { //还有够10条数据可读，准备读取下一页
                                // Page 1 has just been loaded in full, so the next load-more must
                                // ask for page 2 whatever mPage held before.
                                mPage = 2;
                                Message msg = myHandler.obtainMessage();
                                msg.what = 1;
                                myHandler.sendMessage(msg);
                            } else if (dataSize < mLimit) { //无数据可读后移除loading
                                Message msg = myHandler.obtainMessage();
                                msg.what = 2;
                                myHandler.sendMessage(msg);
                            }
                        } else { //0条以下情况，一般不存在这种情况
                            Message msg = myHandler.obtainMessage();
                            msg.what = 2;
                            myHandler.sendMessage(msg);
                        }
                    } else if ("FAIL".equalsIgnoreCase(myBean.getCode())) { //token验证失败
                        Message msg = myHandler.obtainMessage();
                        msg.what = 3;
                        myHandler.sendMessage(msg);
                    } else if ("NULL".equalsIgnoreCase(myBean.getCode())) { //已无更多数据
                        Message msg = myHandler.obtainMessage();
                        msg.what = 2;
                        myHandler.sendMessage(msg);
                    } else { //其他情况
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

    /*
     * 上拉加载更多
     */
    public void onLoadMore() {
        // As in onRefresh, nothing starts while a load still runs.
        if (myThread != null && myThread.isAlive()) {
            return;
        }
        // Same reply handling as onRefresh, but it appends to the rows already shown instead of
        // clearing them.
        myThread = new Thread() {
            public void run() {
                try {
                    //开始查询
                    String url = AppManager.getOldApi() + "/workorder-completed?page=" + mPage
                            + "&limit=" + mLimit + "&uid=" + mUid + "&token=" + mToken;
                    String jsonString = HttpUtils.get(url);
                    System.out.println("已完成工单分页返回值=============" + jsonString);

                    OrderBean myBean = (new Gson()).fromJson(jsonString, OrderBean.class);
                    if ("SUCCESS".equalsIgnoreCase(myBean.getCode())) {
                        int dataSize = myBean.getData().size();
                        if (dataSize > 0) { //循环拆分数组为Arraylist
                            List<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
                            for (int i = 0; i < dataSize; i++) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("id", myBean.getData().get(i).getId());
                                map.put("number", myBean.getData().get(i).getNumber());
                                map.put("duration", myBean.getData().get(i).getDuration());
                                map.put("commission", myBean.getData().get(i).getCommission());
                                map.put("process", myBean.getData().get(i).getProcess());
                                map.put("starttime", myBean.getData().get(i).getStarttime());
                                map.put("status", myBean.getData().get(i).getStatus());
                                map.put("workorderid", myBean.getData().get(i).getWorkorderid());
                                rows.add(map);
                            }
                            // Appended after the existing rows, ahead of the status message in the
                            // handler's queue.
                            postRows(false, rows);
                            if (dataSize == mLimit) { //还有够10条数据可读，准备读取下一页
                                // After a full page the next load-more asks for the following
                                // page; a short page leaves mPage alone.
                                mPage++;
                                Message msg = myHandler.obtainMessage();
                                msg.what = 1;
                                myHandler.sendMessage(msg);
                            } else if (dataSize < mLimit) { //无数据可读后移除loading
                                Message msg = myHandler.obtainMessage();
                                msg.what = 2;
                                myHandler.sendMessage(msg);
                            }
                        } else { //0条以下情况，一般不存在这种情况
                            Message msg = myHandler.obtainMessage();
                            msg.what = 2;
                            myHandler.sendMessage(msg);
                        }
                    } else if ("FAIL".equalsIgnoreCase(myBean.getCode())) { //token验证失败
                        Message msg = myHandler.obtainMessage();
                        msg.what = 3;
                        myHandler.sendMessage(msg);
                    } else if ("NULL".equalsIgnoreCase(myBean.getCode())) { //已无更多数据
                        Message msg = myHandler.obtainMessage();
                        msg.what = 2;
                        myHandler.sendMessage(msg);
                    } else { //其他情况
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
        // Running clear and append in one runnable on the handler's thread means the list never
        // changes on a load thread.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only onRefresh passes true, and it passes it together with null rows.
                if (clear) {
                    mOrderList.clear();
                }
                // Null rows come only with a clear; any other call appends its rows in reply
                // order.
                if (rows != null) {
                    mOrderList.addAll(rows);
                }
            }
        });
    }

}
