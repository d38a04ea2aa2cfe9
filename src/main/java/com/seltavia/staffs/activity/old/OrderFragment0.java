/*
 * Shows the staff member's underway work orders in a pull-to-refresh list, fetched page by page
 * from the old API with the uid and token kept in the "Config" preferences. Each of onInit,
 * onRefresh and onLoadMore runs one request on a worker thread stored in myThread. That worker
 * turns the reply's data into one map per order and hands the maps to postRows, which changes
 * mOrderList on the handler's thread. The worker then sends myHandler a message whose what value
 * picks the list state: 0 for errors, 1 when a full page came back, 2 when the last page or
 * nothing did, and 3 when the reply code is FAIL. mPage, shared by the three loads, holds the page
 * a load-more asks for next.
 */
package com.seltavia.staffs.activity.old;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

@SuppressLint({"HandlerLeak","NewApi"})
public class OrderFragment0 extends Fragment implements XListView.IXListViewListener{

    // Shows mOrderList through mOrderAdapter; set in onActivityCreated and driven from myHandler.
    public XListView mListView;
    public OrderAdapter mOrderAdapter;
    // One map per work order under the same eight keys in every load; it is changed only inside
    // postRows's runnable, so every change happens on the handler's thread.
    public LinkedList<HashMap<String, Object>> mOrderList = new LinkedList<HashMap<String, Object>>();

    // The latest load worker. onRefresh and onLoadMore return at once while it is alive, and
    // onInit starts a load only while it is still null.
    public Thread myThread;

    // Time of the last successful list update, in a year, month, day and 24-hour time pattern;
    // replaced by messages 1 and 2 and shown through setRefreshTime.
    public String curTimeStr;
    // mPage is the page a load-more asks for: it starts at 1, goes up by one after each full page
    // from onInit or onLoadMore, and is set to 2 after a full first page from onRefresh. mLimit is
    // the page size; a reply with exactly mLimit rows is taken to mean more may follow.
    public int mPage = 1,mLimit = 10;

    // Read once in onActivityCreated; an empty value (the preference default) stops
    // onActivityCreated and onResume from starting any load.
    public String mToken,mUid;
    // SharedPreferences对象
    public SharedPreferences mSharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout; the list is wired in onActivityCreated, once getView() can
        // find its views.
        return inflater.inflate(R.layout.activity_order_fragment_0, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 实例化SharedPreferences对象
        mSharedPreferences = getActivity().getBaseContext().getSharedPreferences("Config", Context.MODE_PRIVATE);
        // 获取到token值
        mToken = mSharedPreferences.getString("token", "");
        // 获取到uid值
        mUid = mSharedPreferences.getString("uid", "");

        // The first load starts before the list view and adapter below exist. When myHandler is
        // bound to the main looper, its replies cannot run until this method returns, so mListView
        // and mOrderAdapter are set by then.
        try {
            //验证
            if (!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase("")) {
                //初始化列表数据
                onInit(mUid,mToken);
            }
        } catch (Exception e) {
            // onInit only builds and starts a thread, so errors from the request itself are
            // handled inside the worker, not here.
            e.printStackTrace();
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        curTimeStr = format.format(new Date(System.currentTimeMillis()));

        // The adapter is built over mOrderList, the list postRows fills; every message myHandler
        // handles ends with notifyDataSetChanged.
        mOrderAdapter = new OrderAdapter(getActivity(), mOrderList);
        mListView = (XListView) getView().findViewById(R.id.xListView);
        mListView.setAdapter(mOrderAdapter);
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);
        mListView.setXListViewListener(this);
        mListView.setCacheColorHint(0); // 设置移动时列表的背景色，0就是透明
        // This later call wins over the one above: load-more starts off and is turned on only by
        // message 1, after a full page.
        mListView.setPullLoadEnable(false);
        // 设置空视图
        mListView.setEmptyView(getView().findViewById(R.id.listview_empty));
    }

    // Starts the first load of page mPage, 1 unless changed, but only if no worker has been made
    // yet. A second call, or a call after onRefresh has set myThread, does nothing. uid and token
    // come in as arguments here, while onRefresh and onLoadMore read the fields.
    public void onInit(final String uid, final String token) throws Exception {
        if (myThread == null) {
            myThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Same endpoint and parameters as the other two loads; the page here is
                        // the shared mPage.
                        String url = AppManager.getOldApi() + "/workorder-underway?page=" + mPage + "&limit=" + mLimit + "&uid=" + uid + "&token=" + token;
                        String result = HttpUtils.get(url);
                        System.out.println("工单初始返回值=============" + result);
                        // A reply Gson cannot parse, or a SUCCESS whose data list is missing,
                        // throws here or below and ends in the catch, which sends 0.
                        OrderBean orderBean = new Gson().fromJson(result, OrderBean.class);
                        if ("SUCCESS".equalsIgnoreCase(orderBean.getCode())) {
                            int size = orderBean.getData().size();
                            if (size > 0) {
                                List<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
                                for (int i = 0; i < size; i++) {
                                    // 新建map
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    // These eight keys are the only row format mOrderList holds;
                                    // onRefresh and onLoadMore fill the same ones.
                                    map.put("id", orderBean.getData().get(i).getId());
                                    map.put("number", orderBean.getData().get(i).getNumber());
                                    map.put("duration", orderBean.getData().get(i).getDuration());
                                    map.put("commission", orderBean.getData().get(i).getCommission());
                                    map.put("process", orderBean.getData().get(i).getProcess());
                                    map.put("starttime", orderBean.getData().get(i).getStarttime());
                                    map.put("status", orderBean.getData().get(i).getStatus());
                                    map.put("workorderid", orderBean.getData().get(i).getWorkorderid());
                                    // map加入到list里面
                                    rows.add(map);
                                }
                                // Posted before the message below on the same handler queue, so
                                // the rows are in mOrderList before the handler notifies the
                                // adapter.
                                postRows(false, rows);
                                // Example with mLimit 10: 10 rows move mPage from 1 to 2 and turn
                                // load-more on; 7 rows leave mPage at 1 and turn it off. More than
                                // mLimit rows matches neither branch: the rows are posted but no
                                // message is sent.
                                if (size == mLimit) {
                                    mPage++;

                                    Message msg = myHandler.obtainMessage();
                                    msg.what = 1;
                                    myHandler.sendMessage(msg);
                                } else if (size < mLimit) {
                                    Message msg = myHandler.obtainMessage();
                                    msg.what = 2;
                                    myHandler.sendMessage(msg);
                                }
                            } else {
                                // SUCCESS with an empty list counts as the end of the data, like a
                                // short page.
                                Message msg = myHandler.obtainMessage();
                                msg.what = 2;
                                myHandler.sendMessage(msg);
                            }
                        } else if ("FAIL".equalsIgnoreCase(orderBean.getCode())) {
                            // token失效
                            Message msg = myHandler.obtainMessage();
                            // FAIL posts no rows; message 3 stops the spinners, turns load-more
                            // off and shows a toast.
                            msg.what = 3;
                            myHandler.sendMessage(msg);
                        } else if ("NULL".equalsIgnoreCase(orderBean.getCode())) {
                            // A NULL code is handled like an empty page.
                            Message msg = myHandler.obtainMessage();
                            msg.what = 2;
                            myHandler.sendMessage(msg);
                        } else {
                            // Any other code counts as an error.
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
            if(!myThread.isAlive()){
                myThread.start();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only while this is the visible page; setUserVisibleHint calls this method
        // again when the page becomes visible while resumed, so switching to it refetches page 1.
        if(getUserVisibleHint()) {
            System.out.println("相当于Fragment的onResume");
            // If the onInit worker is still running, onRefresh returns without fetching.
            try {
                //验证
                if (!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase("")) {
                    //刷新列表数据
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
        // Before the fragment is resumed, a visible hint does nothing here and the later real
        // onResume does the refresh. Becoming hidden runs onPause, which only logs.
        if(isVisibleToUser && this.isResumed()){
            onResume();
        }else if(!isVisibleToUser){
            onPause();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        System.out.println("相当于Fragment的onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onRefresh() {
        // While a load still runs (onInit's at the first showing, or a load-more) no second one
        // starts: both would fill the same list and race on mPage. The running load's reply stops
        // this refresh's spinner too. Otherwise every refresh makes a new worker and replaces
        // myThread. This also stops onInit from starting its own load afterwards.
        if (myThread != null && myThread.isAlive()) {
            return;
        }
        myThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Always asks for page 1, whatever mPage holds.
                    String url = AppManager.getOldApi() + "/workorder-underway?page=" + 1 + "&limit=" + mLimit + "&uid=" + mUid + "&token=" + mToken;
                    String result = HttpUtils.get(url);
                    System.out.println("工单刷新返回值=============" + result);
                    OrderBean orderBean = new Gson().fromJson(result, OrderBean.class);
                    // Clears mOrderList for any reply that parses, before its code is checked, so
                    // FAIL, NULL and unknown codes also leave the list empty. A request or parse
                    // error thrown above keeps the old rows.
                    postRows(true, null);
                    if ("SUCCESS".equalsIgnoreCase(orderBean.getCode())) {
                        int size = orderBean.getData().size();
                        if (size > 0) {
                            List<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
                            for (int i = 0; i < size; i++) {
                                // 新建map
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("id", orderBean.getData().get(i).getId());
                                map.put("number", orderBean.getData().get(i).getNumber());
                                map.put("duration", orderBean.getData().get(i).getDuration());
                                map.put("commission", orderBean.getData().get(i).getCommission());
                                map.put("process", orderBean.getData().get(i).getProcess());
                                map.put("starttime", orderBean.getData().get(i).getStarttime());
                                map.put("status", orderBean.getData().get(i).getStatus());
                                map.put("workorderid", orderBean.getData().get(i).getWorkorderid());
                                // map加入到list里面
                                rows.add(map);
                            }
                            postRows(false, rows);
                            if (size == mLimit) {
                                // A full first page sets mPage to 2 so the next load-more asks for
                                // page 2; a short or empty one leaves mPage as it was.
                                mPage = 2;

                                Message msg = myHandler.obtainMessage();
                                msg.what = 1;
                                myHandler.sendMessage(msg);
                            } else if (size < mLimit) {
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
                        // 认证失效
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
        if(!myThread.isAlive()){
            myThread.start();
        }
    }

    @Override
    public void onLoadMore() {
        // A new worker is made on each load-more, unless a load still runs (as in onRefresh). New
        // rows are appended after the existing ones, with no clearing.
        if (myThread != null && myThread.isAlive()) {
            return;
        }
        myThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Requests the stored mPage, which the last full page moved on.
                    String url = AppManager.getOldApi() + "/workorder-underway?page=" + mPage + "&limit=" + mLimit + "&uid=" + mUid + "&token=" + mToken;
                    String result = HttpUtils.get(url);
                    System.out.println("工单分页返回值=============" + result);
                    OrderBean orderBean = new Gson().fromJson(result, OrderBean.class);
                    if ("SUCCESS".equalsIgnoreCase(orderBean.getCode())) {
                        int size = orderBean.getData().size();
                        if(size > 0){
                            List<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
                            for (int i = 0; i < size; i++) {
                                // 新建map
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("id", orderBean.getData().get(i).getId());
                                map.put("number", orderBean.getData().get(i).getNumber());
                                map.put("duration", orderBean.getData().get(i).getDuration());
                                map.put("commission", orderBean.getData().get(i).getCommission());
                                map.put("process", orderBean.getData().get(i).getProcess());
                                map.put("starttime", orderBean.getData().get(i).getStarttime());
                                map.put("status", orderBean.getData().get(i).getStatus());
                                map.put("workorderid", orderBean.getData().get(i).getWorkorderid());
                                // map加入到list里面
                                rows.add(map);
                            }
                            // Appended after the existing rows; the clear in onRefresh is the only
                            // removal.
                            postRows(false, rows);

                            // Example with mLimit 10 and mPage 2: 10 rows make mPage 3 and keep
                            // load-more on; 3 rows leave mPage at 2 and turn it off.
                            if(size == mLimit) {
                                mPage++;

                                Message msg = myHandler.obtainMessage();
                                msg.what = 1;
                                myHandler.sendMessage(msg);
                            }else if(size < mLimit){
                                Message msg = myHandler.obtainMessage();
                                msg.what = 2;
                                myHandler.sendMessage(msg);
                            }
                        }else{
                            Message msg = myHandler.obtainMessage();
                            msg.what = 2;
                            myHandler.sendMessage(msg);
                        }
                    } else if ("FAIL".equalsIgnoreCase(orderBean.getCode())) {
                        // 认证失效
                        Message msg = myHandler.obtainMessage();
                        msg.what = 3;
                        myHandler.sendMessage(msg);
                    } else if ("NULL".equalsIgnoreCase(orderBean.getCode())) {
                        // Like an empty page: load-more is turned off.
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
        if(!myThread.isAlive()){
            myThread.start();
        }
    }

    // Runs on the looper of the thread that builds the fragment, the same queue postRows uses, so
    // row changes and notices run in the order the worker sent them.
    private Handler myHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // A reply that arrives after the fragment has left its activity has no screen to
            // update (getActivity() is null then, and the toast would throw).
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                // An error leaves the refresh time as it was and turns load-more off. A fresh
                // pull-to-refresh is then the only way to fetch again. The adapter is notified,
                // since a refresh reply with an unknown code has already cleared the list.
                case 0:
                    // 停止刷新和加载更多
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(false);
                    mOrderAdapter.notifyDataSetChanged();
                    break;
                // Full page: stamps the update time and keeps load-more on, since more rows may
                // follow.
                case 1:
                    SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                    Date date = new Date(System.currentTimeMillis());
                    curTimeStr = format.format(date);
                    mListView.setRefreshTime(curTimeStr);
                    // 停止刷新和加载更多
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(true);
                    // 通知listview刷新数据
                    mOrderAdapter.notifyDataSetChanged();
                    break;
                // Last or empty page, or a NULL code: stamps the time like case 1 but turns
                // load-more off.
                case 2:
                    SimpleDateFormat format2 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                    Date date2 = new Date(System.currentTimeMillis());
                    curTimeStr = format2.format(date2);
                    mListView.setRefreshTime(curTimeStr);
                    // 停止刷新和加载更多
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(false);
                    // 通知listview刷新数据
                    mOrderAdapter.notifyDataSetChanged();
                    break;
                // Code FAIL: the time stamp is left as it was, and the toast says the token check
                // failed.
                case 3:
                    // 停止刷新和加载更多
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(false);
                    // 通知listview刷新数据
                    mOrderAdapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), "token验证失败", Toast.LENGTH_LONG).show();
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
                // clear is true only for onRefresh's emptying call, which passes null rows; every
                // other call appends.
                if (clear) {
                    mOrderList.clear();
                }
                // rows is null only in that clearing call.
                if (rows != null) {
                    mOrderList.addAll(rows);
                }
            }
        });
    }

}
