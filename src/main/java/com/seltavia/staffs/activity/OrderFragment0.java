/*
 * Shows a paged list of in-progress work orders from the order server and lets the user complete
 * or cancel the checked ones in one request. onActivityCreated reads the saved token and uid,
 * wires the list view, buttons and select-all box, and starts onInit for page 1; pull-to-refresh,
 * load-more and the resume hook then go through onRefresh and onLoadMore. Each load runs on a
 * background thread that hands its rows to postRows and then sends a status code from 0 to 3 to
 * myHandler, which stops the list's spinners, decides whether load-more stays enabled and notifies
 * the adapter. mPage holds the next page to fetch: onInit and onLoadMore step it by one and
 * onRefresh sets it to 2, each only when a full page of mLimit rows arrives. The batch actions
 * post a toast and an onRefresh back to the main thread once the server replies.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.adapter.OrderAdapterProcess;
import com.seltavia.staffs.bean.InfoBean;
import com.seltavia.staffs.bean.OrderBean;
import com.seltavia.staffs.util.HttpUtils;
import com.seltavia.staffs.view.XListView;
import com.google.gson.Gson;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 进行中的工单列表，支持批量完成和批量取消。
 */
@SuppressLint({"HandlerLeak", "NewApi"})
public class OrderFragment0 extends Fragment implements XListView.IXListViewListener {

    public Button mProcessAllBtn;  // 批量完成按钮
    public Button mCancellAllBtn;    // 批量取消按钮
    public XListView mListView;    // 自定义上拉下拉刷新布局示图
    public OrderAdapterProcess mOrderAdapter;
    public CheckBox mAllChoose;    // 全选按钮

    // Backing list handed to the adapter in onActivityCreated; the load threads never touch it
    // directly and change it only through postRows.
    public LinkedList<OrderBean.OrderListBean> mOrderList = new LinkedList<OrderBean.OrderListBean>();

    public SharedPreferences mSharedPreferences;
    // Token and uid are read once in onActivityCreated and used by onRefresh, onLoadMore and
    // onResume; the batch threads read them again from the preferences instead.
    public String mToken;
    public String mUid;
    // Next page to request, starting at 1; written by the load threads, which run one after
    // another because each waits for the one before.
    public int mPage = 1;
    // Page size; a reply with exactly this many rows is taken to mean another page may follow.
    // With 10 rows load-more is enabled and mPage advances; with 7 rows load-more is switched off
    // and mPage stays.
    public int mLimit = 10;
    // onInit, onRefresh and onLoadMore all share this thread reference. onInit is skipped while it
    // still runs; onRefresh and onLoadMore wait for it.
    public Thread myThread;    // 集中处理任务
    // Each holds the last batch thread started; a new click interrupts the old one and replaces
    // the reference.
    public Thread processAllThread;
    public Thread cancelAllThread;
    // Text of the last successful load time, passed to the list header as its refresh time.
    public String curTimeStr;

    // Built without a Looper argument, so it is bound to the looper of the thread that creates the
    // fragment, the main thread in normal use; its messages and the runnables from postRows share
    // one queue and run in the order they were sent.
    private Handler myHandler = new Handler() {
        @SuppressLint("SimpleDateFormat")
        public void handleMessage(android.os.Message msg) {
            // The screen was left before the reply came: nothing to show.
            if (getActivity() == null) {
                return;
            }
            // Codes sent by the load threads: 0 request or parse error, 1 full page so more may
            // follow, 2 short or empty page, 3 server answered FAIL. Each case stops both spinners
            // before notifying the adapter.
            switch (msg.what) {
                case 0: // 响应错误
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(false);
                    // A refresh may have emptied the list before this code.
                    mOrderAdapter.notifyDataSetChanged();
                    break;
                case 1: // 有数据，可加载更多
                    // Only the success codes 1 and 2 stamp a new refresh time, so a failed load
                    // keeps the previous one.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                    Date curDate = new Date(System.currentTimeMillis());
                    curTimeStr = format.format(curDate);

                    mListView.setRefreshTime(curTimeStr);
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    // Load-more is turned on only here, after a full page; every other code turns
                    // it off.
                    mListView.setPullLoadEnable(true);
                    mOrderAdapter.notifyDataSetChanged();
                    break;
                case 2: // 没有更多数据
                    format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                    curDate = new Date(System.currentTimeMillis());
                    curTimeStr = format.format(curDate);

                    mListView.setRefreshTime(curTimeStr);
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(false);
                    mOrderAdapter.notifyDataSetChanged();
                    break;
                case 3: // Token失败
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(false);
                    mOrderAdapter.notifyDataSetChanged();

                    // Beyond what the other failure codes do, this case tells the user the token
                    // was rejected; being the last case it needs no break.
                    Toast.makeText(getActivity(), "token验证失败", Toast.LENGTH_LONG).show();
            }
        }

        ;
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout holds the XListView and its empty view; the buttons and select-all
        // box are looked up on the activity instead.
        return inflater.inflate(R.layout.activity_order_fragment_0, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 获取数据更新UI
        mSharedPreferences = getActivity().getBaseContext().getSharedPreferences("Config", android.content.Context.MODE_PRIVATE);
        mToken = mSharedPreferences.getString("token", "");
        mUid = mSharedPreferences.getString("uid", "");
        try {
            // A load is started only when both values are non-empty; otherwise no request is made,
            // myThread stays null and the list stays empty. onInit runs before the adapter and
            // list view below exist; this holds because myHandler runs on the main thread, which
            // is busy in this method, so no message or postRows runnable can reach those fields
            // until they are set.
            if (!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase("")) {
                onInit(mUid, mToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 记录当前时间作为刷新时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        curTimeStr = format.format(curDate);

        mOrderAdapter = new OrderAdapterProcess(getActivity(), mOrderList);
        mListView = (XListView) getView().findViewById(R.id.xListView);
        mListView.setAdapter(mOrderAdapter);
        mListView.setPullLoadEnable(true);
        mListView.setPullRefreshEnable(true);
        mListView.setXListViewListener(this);
        mListView.setCacheColorHint(0);
        // Load-more starts off and is switched on by the handler only after a full first page.
        mListView.setPullLoadEnable(false);
        // The empty view shows while mOrderList has no rows, including after a refresh has cleared
        // it.
        mListView.setEmptyView(getView().findViewById(R.id.listview_empty));

        // These views must exist in the host activity's layout, since findViewById on the activity
        // returns null for an id it lacks and the listener call would then throw.
        mProcessAllBtn = (Button) getActivity().findViewById(R.id.proccessAll);
        mProcessAllBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(OrderFragment0.class.getSimpleName(), "点击批量完成按钮按钮");
                Log.i(OrderFragment0.class.getSimpleName(), "选择的数据"+mOrderAdapter.getCheckedIds().toString());
                onProcessAll();
            }
        });

        mCancellAllBtn = (Button) getActivity().findViewById(R.id.cancelAll);
        mCancellAllBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(OrderFragment0.class.getSimpleName(), "点击批量取消按钮按钮");
                Log.i(OrderFragment0.class.getSimpleName(), "选择的数据"+mOrderAdapter.getCheckedIds().toString());
                onCancellAll();
            }
        });

        mAllChoose = (CheckBox) getActivity().findViewById(R.id.allChoose);
        mAllChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(OrderFragment0.class.getSimpleName(), "点击了全选按钮" + isChecked);
                // The adapter applies the choice to every row; onRefresh unchecks the box, which
                // calls this listener again with false and clears the selection.
                mOrderAdapter.setCheckAll(isChecked);
            }
        });
    }

    /**
     * 批量完成点击的事件，选中的id以"-"连接后一次提交
     */
    public void onProcessAll() {
        // With nothing checked no thread is started.
        if (mOrderAdapter.getCheckedIds().size() == 0) {
            Toast.makeText(getActivity(), "请选择记录", Toast.LENGTH_SHORT).show();
            return;
        }
        if (processAllThread != null && !processAllThread.isInterrupted()) {
            processAllThread.interrupt();
        }
        // The request runs off the main thread; results come back only through myHandler.
        processAllThread = new Thread() {
            public void run() {
                String token = mSharedPreferences.getString("token", "");
                String uid = mSharedPreferences.getString("uid", "");
                List<String> ids = mOrderAdapter.getCheckedIds();
                String id = "";
                // Checked ids are joined with "-" into one parameter: ["12", "15", "20"] gives
                // "12-15-20", and a single id is sent as is.
                for (int i = 0; i < ids.size(); i++) {
                    if(i == 0) {
                        id = ids.get(0);
                    } else {
                        id = id + "-" + ids.get(i);
                    }
                }

                String result = null;
                // The map is used only for the log line; the request itself carries the same
                // values in its query string.
                Map<String, Object> params = new HashMap<>();
                params.put("uid", uid);
                params.put("id", id);
                try {
                    Log.i(OrderFragment0.class.getSimpleName(), "params : " + params);
                    String request = AppManager.getOldApi() + "/complete-process-arry?" + "token=" + token + "&uid=" + uid + "&id=" + id;
                    // The logged URL has the "token=<value>&" part replaced so the token is not
                    // written to the log.
                    Log.i(OrderFragment0.class.getSimpleName(), "request : " + request.replace("token=" + token + "&", "token=***&"));
                    result = HttpUtils.get(request);

                    System.out.println("确认完成返回值=============" + result);

                    Gson gson = new Gson();
                    // If the request or parsing throws, or the reply has no body, the catch below
                    // only prints the trace: the user sees no toast and the list is not reloaded.
                    InfoBean infoBean = gson.fromJson(result, InfoBean.class);
                    // Any code other than SUCCESS, in any letter case, counts as a failure, a
                    // missing code included.
                    final boolean ok = "SUCCESS".equalsIgnoreCase(infoBean.getCode());

                    // The toast and onRefresh touch views, so they are posted to the handler's
                    // thread; the activity check repeats there because the fragment may have been
                    // detached while the request ran.
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }
                            Toast.makeText(getActivity(), ok ? "处理成功" : "处理失败", Toast.LENGTH_LONG).show();
                            // Reloading page 1 drops the finished orders from the list and
                            // unchecks select-all.
                            onRefresh();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        processAllThread.start();

    }

    /**
     * 批量取消点击的事件，选中的id以"-"连接后一次提交
     */
    public void onCancellAll() {

        if (mOrderAdapter.getCheckedIds().size() == 0) {
            Toast.makeText(getActivity(), "请选择记录", Toast.LENGTH_SHORT).show();
            return;
        }
        if (cancelAllThread != null && !cancelAllThread.isInterrupted()) {
            cancelAllThread.interrupt();
        }
        // Same steps as onProcessAll, against the cancel endpoint with an empty cancel remark.
        cancelAllThread = new Thread() {
            public void run() {
                String token = mSharedPreferences.getString("token", "");
                String uid = mSharedPreferences.getString("uid", "");
                List<String> ids = mOrderAdapter.getCheckedIds();
                String id = "";
                for (int i = 0; i < ids.size(); i++) {
                    if(i == 0) {
                        id = ids.get(0);
                    } else {
                        id = id + "-" + ids.get(i);
                    }
                }
                String result = null;
                Map<String, Object> params = new HashMap<>();
                params.put("uid", uid);
                params.put("id", id);
                try {
                    Log.i(OrderFragment0.class.getSimpleName(), "params : " + params);
                    // Unlike the complete request, this URL is not logged.
                    String request = AppManager.getOldApi() + "/cancel-process-arry?" + "token=" + token + "&uid=" + uid + "&id=" + id + "&cancelremarks=";
                    result = HttpUtils.get(request);

                    System.out.println("确认完成返回值=============" + result);

                    Gson gson = new Gson();
                    InfoBean infoBean = gson.fromJson(result, InfoBean.class);
                    final boolean ok = "SUCCESS".equalsIgnoreCase(infoBean.getCode());

                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }
                            // Success and failure are told apart only by the SUCCESS code, as in
                            // onProcessAll.
                            Toast.makeText(getActivity(), ok ? "取消成功" : "取消失败", Toast.LENGTH_LONG).show();
                            onRefresh();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };
        cancelAllThread.start();

    }


    /**
     * 列表初始化数据
     *
     * @param uid
     * @param token
     * @throws Exception
     */
    public void onInit(final String uid, final String token) throws Exception {
        // All list loads share myThread, so init is skipped while any of them still runs.
        // onRefresh and onLoadMore replace the reference and let their thread wait for it.
        if (myThread != null && myThread.isAlive()) {
            Log.i(OrderFragment0.class.getSimpleName(), "当前正在进行操作");
            return;
        }
        if (myThread == null || !myThread.isAlive()) {
            // First load: fetches page mPage with the uid and token passed in rather than the
            // fields.
            myThread = new Thread() {
                public void run() {
                    try {
                        String requestUrl = AppManager.getOldApi() + "/workorder-underway?" +
                                "page=" + mPage + "&limit=" + mLimit + "&uid=" + uid + "&token=" + token;
                        String result = HttpUtils.get(requestUrl);
                        System.out.println("工单初始返回值=============" + result + ",url=" + requestUrl.replace("&token=" + token, "&token=***"));
                        Gson gson = new Gson();
                        // A SUCCESS reply without a data list throws at the size call and is
                        // reported as code 0 by the catch.
                        OrderBean orderBean = gson.fromJson(result, OrderBean.class);
                        boolean isCode = "SUCCESS".equalsIgnoreCase(orderBean.getCode());
                        if (isCode) {
                            int size = orderBean.getData().size();
                            if (size > 0) {
                                // Rows are posted before the status message, so on the shared
                                // queue they reach mOrderList before the adapter is notified.
                                postRows(false, orderBean.getData());
                                // Full page: mPage moves on, so the next load-more asks for the
                                // page after this one.
                                if (size == mLimit) {    // 还有下一页
                                    mPage++;
                                    android.os.Message msg = myHandler.obtainMessage();
                                    msg.what = 1;
                                    myHandler.sendMessage(msg);
                                } else if (size < mLimit) {
                                    android.os.Message msg = myHandler.obtainMessage();
                                    msg.what = 2;
                                    myHandler.sendMessage(msg);
                                }
                            } else {
                                android.os.Message msg = myHandler.obtainMessage();
                                msg.what = 2;
                                myHandler.sendMessage(msg);
                            }
                        } else {
                            // 未登录提示去登录
                            if ("FAIL".equalsIgnoreCase(orderBean.getCode())) {
                                android.os.Message msg = myHandler.obtainMessage();
                                msg.what = 3;
                                myHandler.sendMessage(msg);
                            } else if ("NULL".equalsIgnoreCase(orderBean.getCode())) {
                                android.os.Message msg = myHandler.obtainMessage();
                                msg.what = 2;
                                myHandler.sendMessage(msg);
                            } else {
                                android.os.Message msg = myHandler.obtainMessage();
                                msg.what = 0;
                                myHandler.sendMessage(msg);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Network and parse failures alike end as code 0, which stops the spinners
                        // and switches load-more off.
                        android.os.Message msg = myHandler.obtainMessage();
                        msg.what = 0;
                        myHandler.sendMessage(msg);
                    }
                }

            };
            if (!myThread.isAlive()) {
                myThread.start();
            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /***
     * 对用户可见时刷新列表数据
     **/
    @Override
    public void onResume() {
        super.onResume();
        // This runs only while the fragment is the visible page. setUserVisibleHint calls back
        // into this method when an already resumed fragment becomes visible, so each showing
        // reloads page 1, unless a load still runs (as onInit's does at the first showing; both
        // at once would add page 1 twice).
        if (getUserVisibleHint()) {
            System.out.println("相当于Fragment的onResume");
            try {
                // Both values being non-empty means onActivityCreated has called onInit, so
                // myThread is not null by the time isAlive is reached; the short-circuit skips it
                // otherwise.
                if (!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase("") && !myThread.isAlive()) {
                    onRefresh();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 可见性变化时转为调用onResume或onPause
     **/
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only when already resumed, since a fragment that is not yet resumed will get its own
        // onResume with the hint already set.
        if (isVisibleToUser && isResumed()) {
            onResume();
        } else if (!isVisibleToUser) {
            // Hiding the page calls onPause, which here only logs after the base call.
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

    /**
     * 列表数据刷新
     */
    @Override
    public void onRefresh() {
        // 先取消全选按钮
        mAllChoose.setChecked(false);
        // The current load thread is captured before the reference is replaced, so the new one can
        // wait for it; quick repeated refreshes thus form a chain, each joining the one before.
        final Thread running = myThread;
        myThread = new Thread() {
            public void run() {
                try {
                    // A load still running (onInit's, or a load-more) ends first, so that the two
                    // do not fill the list and set mPage at once.
                    if (running != null) {
                        running.join();
                    }
                    String requestUrl = AppManager.getOldApi() + "/workorder-underway?" +
                            "page=1" + "&limit=" + mLimit + "&uid=" + mUid + "&token=" + mToken;
                    String result = HttpUtils.get(requestUrl);
                    System.out.println("工单刷新返回值=============" + result);
                    Gson gson = new Gson();
                    OrderBean orderBean = gson.fromJson(result, OrderBean.class);
                    // The clear is queued once the reply has been parsed, before its code is
                    // checked, so even a FAIL reply leaves the list empty; if the request or
                    // parsing throws, the old rows stay.
                    postRows(true, null);
                    boolean isCode = "SUCCESS".equalsIgnoreCase(orderBean.getCode());
                    if (isCode) {
                        int size = orderBean.getData().size();
                        if (size > 0) {
                            postRows(false, orderBean.getData());
                            if (size == mLimit) {    // 还有下一页
                                // Page 1 was just loaded, so the next load-more asks for page 2
                                // whatever mPage held before; a short first page leaves mPage
                                // unchanged.
                                mPage = 2;
                                android.os.Message msg = myHandler.obtainMessage();
                                msg.what = 1;
                                myHandler.sendMessage(msg);
                            } else if (size < mLimit) {
                                android.os.Message msg = myHandler.obtainMessage();
                                msg.what = 2;
                                myHandler.sendMessage(msg);
                            }
                        } else {
                            android.os.Message msg = myHandler.obtainMessage();
                            msg.what = 2;
                            myHandler.sendMessage(msg);
                        }
                    } else {
                        // 未登录提示去登录
                        if ("FAIL".equalsIgnoreCase(orderBean.getCode())) {
                            android.os.Message msg = myHandler.obtainMessage();
                            msg.what = 3;
                            myHandler.sendMessage(msg);
                        } else if ("NULL".equalsIgnoreCase(orderBean.getCode())) {
                            android.os.Message msg = myHandler.obtainMessage();
                            msg.what = 2;
                            myHandler.sendMessage(msg);
                        } else {
                            android.os.Message msg = myHandler.obtainMessage();
                            msg.what = 0;
                            myHandler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    android.os.Message msg = myHandler.obtainMessage();
                    msg.what = 0;
                    myHandler.sendMessage(msg);
                }
            }

        };
        // The thread was created just above and never started, so it always starts here.
        if (!myThread.isAlive()) {
            myThread.start();
        }
    }

    /**
     * 列表更多数据加载
     */
    @Override
    public void onLoadMore() {
        // As in onRefresh, the running load thread is kept so the new one can wait for it.
        final Thread running = myThread;
        myThread = new Thread() {
            public void run() {
                try {
                    // As in onRefresh: a load still running ends first.
                    if (running != null) {
                        // Besides ordering the requests, join makes the earlier thread's write to
                        // mPage visible here, so the URL uses the page it left.
                        running.join();
                    }
                    String requestUrl = AppManager.getOldApi() + "/workorder-underway?" +
                            "page=" + mPage + "&limit=" + mLimit + "&uid=" + mUid + "&token=" + mToken;
                    String result = HttpUtils.get(requestUrl);
                    System.out.println("工单分页返回值=============" + result);
                    Gson gson = new Gson();
                    OrderBean orderBean = gson.fromJson(result, OrderBean.class);
                    boolean isCode = "SUCCESS".equalsIgnoreCase(orderBean.getCode());
                    if (isCode) {
                        int size = orderBean.getData().size();
                        if (size > 0) {
                            postRows(false, orderBean.getData());
                            if (size == mLimit) {    // 还有下一页
                                // Example: with mPage at 2, a reply of 10 rows moves it to 3 and
                                // keeps load-more on; a reply of 4 rows appends them, leaves it at
                                // 2 and turns load-more off.
                                mPage++;
                                android.os.Message msg = myHandler.obtainMessage();
                                msg.what = 1;
                                myHandler.sendMessage(msg);
                            } else if (size < mLimit) {
                                android.os.Message msg = myHandler.obtainMessage();
                                msg.what = 2;
                                myHandler.sendMessage(msg);
                            }
                        } else {
                            android.os.Message msg = myHandler.obtainMessage();
                            msg.what = 2;
                            myHandler.sendMessage(msg);
                        }
                    } else {
                        // 未登录提示去登录
                        if ("FAIL".equalsIgnoreCase(orderBean.getCode())) {
                            android.os.Message msg = myHandler.obtainMessage();
                            msg.what = 3;
                            myHandler.sendMessage(msg);
                        } else if ("NULL".equalsIgnoreCase(orderBean.getCode())) {
                            android.os.Message msg = myHandler.obtainMessage();
                            msg.what = 2;
                            myHandler.sendMessage(msg);
                        } else {
                            android.os.Message msg = myHandler.obtainMessage();
                            msg.what = 0;
                            myHandler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    android.os.Message msg = myHandler.obtainMessage();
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
    private void postRows(final boolean clear, final List<OrderBean.OrderListBean> rows) {
        // Clear and add run in one runnable in that order, so a call with clear set and rows given
        // replaces the content at once; onRefresh sends two separate calls, which still run in
        // sequence on the same queue.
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
