/*
 * Shows a paged list of records (id, revelation, reply, replytime, createtime) fetched from the
 * server, with a tip panel for loading, failure and retry. Each load, whether the first, a refresh
 * or a further page, runs on its own worker thread. The thread builds a query URL from mPage,
 * mLimit and the stored uid and token, parses the JSON reply with Gson and turns each record into
 * a HashMap row. Rows reach mRevelationList only through postRows. The worker then sends myHandler
 * a result code (0 error, 1 full page, 2 last or empty page, 3 FAIL), and the handler updates the
 * tip, the refresh time and whether more pages may be loaded. The first load runs from
 * onActivityCreated only when both uid and token are stored; refresh reloads page 1 and replaces
 * the list, while load more appends the next page.
 */
package com.seltavia.staffs.activity;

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
import com.seltavia.staffs.adapter.RevelationAdapter;
import com.seltavia.staffs.bean.RevelationBean;
import com.seltavia.staffs.util.HttpUtils;
import com.seltavia.staffs.view.XListView;
import com.google.gson.Gson;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Registered as the XListView's listener at the end of onActivityCreated, so onRefresh and
 * onLoadMore are its callbacks; in this file onRefresh is also called by the retry button.
 */
@SuppressLint("NewApi")
public class RevelationActivityFragment1 extends Fragment implements XListView.IXListViewListener {
    private XListView mListView;
    private RevelationAdapter mRevelationAdapter;
    /**
     * The same list object is handed to the adapter, so it must never be reassigned, only cleared
     * or appended to, and only on the handler's thread.
     */
    public LinkedList<HashMap<String, Object>> mRevelationList = new LinkedList<HashMap<String, Object>>(); // 链表
    /**
     * Next page to request. It starts at 1 and moves on only when a reply brings exactly mLimit
     * rows; a shorter page leaves it unchanged and turns load-more off.
     */
    public int mPage = 1;
    /**
     * Page size sent to the server and also the threshold that decides whether another page may
     * exist.
     */
    public int mLimit = 10;
    /**
     * Read from preferences in onActivityCreated; an empty uid or token means the first load is
     * never started.
     */
    public String mUid;
    /**
     * 用户token
     */
    public String mToken;
    private SharedPreferences mSharedPreferences;
    private String curTimeStr;
    /**
     * Holds the most recent load thread; onRefresh and onLoadMore replace it on every call, while
     * onInit only creates one when it is still null.
     */
    private Thread myThread;
    /**
     * Tip panel showing the loading text, progress bar and retry button; it is hidden as soon as a
     * load reports codes 1, 2 or 3.
     */
    private RelativeLayout mRelativeLayoutTip = null;
    private TextView mTip = null;
    private ProgressBar mTipProgressBar = null;
    private Button mBtnRetry = null;

    /**
     * 获取布局文件,并将布局文件转换为View对象
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_revelation_fragment_1, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the private "Config" preferences file, where uid and token are expected; a missing
        // key gives an empty string, not null, so the checks below cannot throw.
        mSharedPreferences = getActivity().getBaseContext().getSharedPreferences("Config", getActivity().getBaseContext().MODE_PRIVATE);
        mToken = mSharedPreferences.getString("token", ""); // 读取本地token
        mUid = mSharedPreferences.getString("uid", ""); // 读取本地uid
        // TIP提示&重试
        mRelativeLayoutTip = (RelativeLayout) getActivity().findViewById(R.id.rl_tip);
        // Hidden by default, so when no uid or token is stored the user sees only the list's empty
        // view.
        mRelativeLayoutTip.setVisibility(View.GONE);
        mTip = (TextView) getActivity().findViewById(R.id.tip);
        mTipProgressBar = (ProgressBar) getActivity().findViewById(R.id.tip_progressbar);
        mBtnRetry = (Button) getActivity().findViewById(R.id.btn_retry);
        // Retry resets the tip to its loading state and reloads page 1 through onRefresh, which
        // also clears whatever rows are shown.
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTip.setText("正在加载数据...");
                mTip.setTextColor(Color.rgb(121, 118, 117));
                mTipProgressBar.setVisibility(View.VISIBLE);
                onRefresh();
            }
        });
        try {
            // onInit starts its worker before the adapter and list view below are set up; the
            // handler cases use both, so they rely on the handler's messages not running until
            // this method has returned.
            if (!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase("")) {
                onInit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Gives the list a refresh-time label before any load has finished; handler codes 1 and 2
        // later replace it.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis()); // 获取当前时间
        curTimeStr = format.format(curDate);
        mRevelationAdapter = new RevelationAdapter(getActivity(), mRevelationList);
        mListView = (XListView) getView().findViewById(R.id.xListView);
        mListView.setAdapter(mRevelationAdapter);
        // The later setPullLoadEnable(false) wins, so load-more stays off until a full page
        // arrives and code 1 turns it on.
        mListView.setPullLoadEnable(true);
        // With pull-to-refresh disabled, the retry button is the caller of onRefresh shown in this
        // file.
        mListView.setPullRefreshEnable(false);
        mListView.setXListViewListener(this);
        mListView.setCacheColorHint(0);
        mListView.setPullLoadEnable(false);
        mListView.setEmptyView(getView().findViewById(R.id.listview_empty_revelation));
        mListView.setRefreshTime(curTimeStr); // 设置上次刷新时间
    }

    /**
     * 初始化正常加载数据
     * @throws Exception
     */
    private void onInit() throws Exception {
        // Shows the loading tip and hides retry; the progress bar is left as the layout or an
        // earlier retry set it.
        mTip.setText("正在加载数据...");
        mTip.setTextColor(Color.rgb(121, 118, 117));
        mRelativeLayoutTip.setVisibility(View.VISIBLE);
        mBtnRetry.setVisibility(View.GONE);
        // Starts a load only if this fragment has not yet created any load thread, whether here,
        // in onRefresh or in onLoadMore.
        if (myThread == null) {
            myThread = new Thread() {
                public void run() {
                    try {
                        StringBuilder sb = new StringBuilder();
                        // Requests the current mPage (1 on a first load); uid and token are
                        // appended as they are, with no URL encoding.
                        sb.append(AppManager.getOldApi()).append("/revelation-list?page=").append(mPage).append("&limit=")
                                .append(mLimit).append("&uid=").append(mUid).append("&token=").append(mToken);
                        String url = sb.toString();
                        // The network call runs on this worker thread; only the handler touches
                        // views.
                        String result = HttpUtils.get(url);
                        System.out.println("报料初始返回值=============" + result);

                        Gson gson = new Gson();
                        RevelationBean bean = gson.fromJson(result, RevelationBean.class);
                        // The comparison ignores case, so "success" also matches; a null code
                        // matches none of the three words and ends in code 0.
                        if ("SUCCESS".equalsIgnoreCase(bean.getCode())) {
                            // A SUCCESS reply whose data list is absent throws here, and the catch
                            // below turns that into code 0.
                            int datalength = bean.getData().size();
                            if (datalength > 0) {
                                LinkedList<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
                                for (int i = 0; i < datalength; i++) {
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    // id, revelation, reply, replytime,
                                    // createtime
                                    map.put("id", bean.getData().get(i).getId());
                                    map.put("revelation", bean.getData().get(i).getRevelation());
                                    map.put("reply", bean.getData().get(i).getReply());
                                    map.put("replytime", bean.getData().get(i).getReplytime());
                                    map.put("createtime", bean.getData().get(i).getCreatetime());
                                    rows.add(map);
                                }
                                // The rows are posted before the result message is sent to the
                                // same handler, so they are already in the list when the adapter
                                // is notified.
                                postRows(false, rows);
                                // With mLimit 10: 10 rows move mPage from 1 to 2 and send code 1;
                                // 4 rows send code 2 and leave mPage at 1. A reply of more than 10
                                // rows matches neither branch, so its rows are posted but no
                                // message is sent.
                                if (datalength == mLimit) {
                                    mPage++;
                                    Message msg = myHandler.obtainMessage();
                                    msg.what = 1;
                                    myHandler.sendMessage(msg);
                                } else if (datalength < mLimit) {
                                    Message msg = myHandler.obtainMessage();
                                    msg.what = 2;
                                    myHandler.sendMessage(msg);
                                }
                            } else {
                                // SUCCESS with zero rows counts as the last page: code 2 shows the
                                // empty view and disables load-more.
                                Message msg = myHandler.obtainMessage();
                                msg.what = 2;
                                myHandler.sendMessage(msg);
                            }
                        } else if ("FAIL".equalsIgnoreCase(bean.getCode())) {
                            // FAIL ends in code 3, which shows the token message instead of the
                            // failure tip.
                            Message msg = myHandler.obtainMessage();
                            msg.what = 3;
                            myHandler.sendMessage(msg);
                        } else if ("NULL".equalsIgnoreCase(bean.getCode())) {
                            Message msg = myHandler.obtainMessage();
                            msg.what = 2;
                            myHandler.sendMessage(msg);
                        } else {
                            Message msg = myHandler.obtainMessage();
                            msg.what = 0;
                            myHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        // 产生异常执行的操作
                        e.printStackTrace();
                        // Any exception, including a network error, unparseable JSON or a null
                        // bean, lands here and reports code 0.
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
    }

    /**
     * These lifecycle methods only call the superclass; replies that come after the fragment has
     * left its activity are dropped by the getActivity check in the handler.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // Unlike onInit, this always builds a new thread, whatever the state of myThread.
        myThread = new Thread() {
            public void run() {
                try {
                    StringBuilder sb = new StringBuilder();
                    // Always asks for page 1, whatever mPage holds, because a refresh rebuilds the
                    // list from the start.
                    sb.append(AppManager.getOldApi()).append("/revelation-list?page=").append(1).append("&limit=").append(mLimit)
                            .append("&uid=").append(mUid).append("&token=").append(mToken);
                    String result = HttpUtils.get(sb.toString());
                    System.out.println("报料刷新返回值=============" + result);
                    Gson gson = new Gson();
                    RevelationBean bean = gson.fromJson(result, RevelationBean.class);
                    // The clear is posted as soon as the reply parses, before the code is checked,
                    // so FAIL and NULL replies also leave the list empty.
                    postRows(true, null);
                    if ("SUCCESS".equalsIgnoreCase(bean.getCode())) {
                        int datalength = bean.getData().size();
                        if (datalength > 0) {
                            LinkedList<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
                            for (int i = 0; i < datalength; i++) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                // id, revelation, reply, replytime,
                                // createtime
                                map.put("id", bean.getData().get(i).getId());
                                map.put("revelation", bean.getData().get(i).getRevelation());
                                map.put("reply", bean.getData().get(i).getReply());
                                map.put("replytime", bean.getData().get(i).getReplytime());
                                map.put("createtime", bean.getData().get(i).getCreatetime());
                                rows.add(map);
                            }
                            postRows(false, rows);
                            if (datalength == mLimit) {
                                // Page 1 was just reloaded, so the next load-more must fetch page
                                // 2; with mLimit 10, a full 10-row page sets mPage to 2 even if it
                                // had reached 5.
                                mPage = 2;
                                Message msg = myHandler.obtainMessage();
                                msg.what = 1;
                                myHandler.sendMessage(msg);
                            } else if (datalength < mLimit) {
                                Message msg = myHandler.obtainMessage();
                                msg.what = 2;
                                myHandler.sendMessage(msg);
                            }
                        } else {
                            // No rows after the clear: code 2 hides the tip, and the list shows
                            // its empty view.
                            Message msg = myHandler.obtainMessage();
                            msg.what = 2;
                            myHandler.sendMessage(msg);
                        }
                    } else if ("FAIL".equalsIgnoreCase(bean.getCode())) {
                        Message msg = myHandler.obtainMessage();
                        msg.what = 3;
                        myHandler.sendMessage(msg);
                    } else if ("NULL".equalsIgnoreCase(bean.getCode())) {
                        Message msg = myHandler.obtainMessage();
                        msg.what = 2;
                        myHandler.sendMessage(msg);
                    } else {
                        Message msg = myHandler.obtainMessage();
                        msg.what = 0;
                        myHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // 产生异常执行的操作
                    e.printStackTrace();
                    // A failure during refresh can come after the parse, and then the list has
                    // already been cleared; case 0 shows the failure tip if that left it empty.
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
     * A Handler built with no arguments is bound to the looper of the thread that constructs this
     * fragment; every view update and list change runs there.
     */
    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The answer may come after the user left the screen.
            if (getActivity() == null) {
                return;
            }
            // Codes come from the load threads: 0 error or unknown code, 1 full page (more may
            // follow), 2 short, empty or NULL page, 3 FAIL.
            switch (msg.what) {
                // Unlike codes 1 and 2, this case leaves the refresh time untouched. It stops the
                // loading indicators and disables further paging. With no rows to show, the tip
                // stays up with the retry button, the only way to load the list again.
                case 0:// 产生异常执行的操作
                    if (mRevelationList.isEmpty()) {
                        mTip.setText("加载失败");
                        mTipProgressBar.setVisibility(View.GONE);
                        mBtnRetry.setVisibility(View.VISIBLE);
                        mRelativeLayoutTip.setVisibility(View.VISIBLE);
                    } else {
                        mRelativeLayoutTip.setVisibility(View.GONE);
                    }
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(false);
                    // A refresh with an unknown code has already emptied the list.
                    mRevelationAdapter.notifyDataSetChanged();
                    break;
                // A full page: hide the tip, stamp the refresh time and enable load-more so the
                // next page at mPage can be fetched.
                case 1:// 分页、初始刷新、正常返回执行的操作
                    mRelativeLayoutTip.setVisibility(View.GONE);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                    Date curDate = new Date(System.currentTimeMillis()); // 获取当前时间
                    curTimeStr = format.format(curDate);
                    mListView.setRefreshTime(curTimeStr); // 设置上次刷新时间
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(true);
                    mRevelationAdapter.notifyDataSetChanged();
                    break;
                // A short or empty page: same as code 1 except that load-more is disabled, since
                // no further page is expected.
                case 2:// 正常返回执行的操作
                    mRelativeLayoutTip.setVisibility(View.GONE);
                    SimpleDateFormat format2 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                    Date curDate2 = new Date(System.currentTimeMillis()); // 获取当前时间
                    curTimeStr = format2.format(curDate2);
                    mListView.setRefreshTime(curTimeStr); // 设置上次刷新时间
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(false);
                    mRevelationAdapter.notifyDataSetChanged();
                    break;
                // Like code 0, this leaves the refresh time alone and disables paging, but it
                // always hides the tip and shows a long toast instead of offering retry.
                case 3:// token验证失败执行的操作
                    mRelativeLayoutTip.setVisibility(View.GONE);
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(false);
                    mRevelationAdapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), "token验证失败", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * 上拉加载更多
     */
    @Override
    public void onLoadMore() {
        // Appends the page at mPage without clearing; only a full reply advances mPage, so a
        // failed attempt can ask for the same page again.
        myThread = new Thread() {
            public void run() {
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append(AppManager.getOldApi()).append("/revelation-list?page=").append(mPage).append("&limit=").append(mLimit)
                            .append("&uid=").append(mUid).append("&token=").append(mToken);
                    String result = HttpUtils.get(sb.toString());
                    System.out.println("报料分页返回值=============" + result);

                    Gson gson = new Gson();
                    RevelationBean bean = gson.fromJson(result, RevelationBean.class);
                    // The reply handling matches onInit: the rows are posted, then the code is
                    // sent.
                    if ("SUCCESS".equalsIgnoreCase(bean.getCode())) {
                        int datalength = bean.getData().size();
                        if (datalength > 0) {
                            LinkedList<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
                            for (int i = 0; i < datalength; i++) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                // id, revelation, reply, replytime,
                                // createtime
                                map.put("id", bean.getData().get(i).getId());
                                map.put("revelation", bean.getData().get(i).getRevelation());
                                map.put("reply", bean.getData().get(i).getReply());
                                map.put("replytime", bean.getData().get(i).getReplytime());
                                map.put("createtime", bean.getData().get(i).getCreatetime());
                                rows.add(map);
                            }
                            postRows(false, rows);
                            // With mLimit 10 and mPage 3: 10 rows make it 4 and keep load-more on;
                            // 6 rows leave it at 3 and code 2 turns load-more off.
                            if (datalength == mLimit) {
                                mPage++;
                                Message msg = myHandler.obtainMessage();
                                msg.what = 1;
                                myHandler.sendMessage(msg);
                            } else if (datalength < mLimit) {
                                Message msg = myHandler.obtainMessage();
                                msg.what = 2;
                                myHandler.sendMessage(msg);
                            }
                        } else {
                            Message msg = myHandler.obtainMessage();
                            msg.what = 2;
                            myHandler.sendMessage(msg);
                        }
                    } else if ("FAIL".equalsIgnoreCase(bean.getCode())) {
                        Message msg = myHandler.obtainMessage();
                        msg.what = 3;
                        myHandler.sendMessage(msg);
                    } else if ("NULL".equalsIgnoreCase(bean.getCode())) {
                        Message msg = myHandler.obtainMessage();
                        msg.what = 2;
                        myHandler.sendMessage(msg);
                    } else {
                        Message msg = myHandler.obtainMessage();
                        msg.what = 0;
                        myHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    // 产生异常执行的操作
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
     * The load threads hand their rows over here, so mRevelationList changes only on the handler's
     * thread, ahead of the message that notifies the adapter (a ListView laid out between a
     * change of its rows and that notice throws).
     */
    private void postRows(final boolean clear, final List<HashMap<String, Object>> rows) {
        // The posted runnable and the messages sent by the load threads share the handler's queue
        // and run in the order they were queued.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                // onRefresh posts the clear and the new rows as two separate runnables; because
                // the queue keeps their order, the clear always runs first.
                if (clear) {
                    mRevelationList.clear();
                }
                // A null rows argument means clear only, as onRefresh passes before it knows the
                // reply's code.
                if (rows != null) {
                    mRevelationList.addAll(rows);
                }
            }
        });
    }

}
