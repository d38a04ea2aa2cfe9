/*
 * Shows the user's message notifications as a list that is paged from the server. Token and uid
 * come from the "Config" preferences, and if both are present onInit fetches the current page on a
 * worker thread. The retry button calls onRefresh, which reloads page 1, and XListView's load-more
 * calls onLoadMore, which fetches page mPage. Each worker parses the JSON with Gson, queues its
 * rows through postRows, and then sends myHandler a code: 0 for failure, 1 when a full page came
 * back, 2 for the last page or no data, and 3 when the token is rejected. The handler then sets
 * the list view's refresh, load-more and tip state on the main thread.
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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.adapter.MessageAdapter;
import com.seltavia.staffs.bean.MessageBean;
import com.seltavia.staffs.util.HttpUtils;
import com.seltavia.staffs.view.XListView;
import com.google.gson.Gson;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 消息通知
 */
@SuppressLint("NewApi")
public class Fragment1 extends Fragment implements XListView.IXListViewListener {
    private ImageButton mBtnBack;// 返回
    private TextView mTxtHeaderName;// 标题
    private Button mBtnRight;

    private SharedPreferences mSharedPreferences;// 本地文件
    private String mToken, mUid;// token,uid
    private XListView mListView;
    private MessageAdapter mMessageAdapter;
    /**
     * These are the rows shown by MessageAdapter, each a map with id, message and createtime keys.
     * Worker threads fill it through postRows, and the handler then notifies the adapter.
     */
    public LinkedList<HashMap<String, Object>> mMessageList = new LinkedList<HashMap<String, Object>>();
    /**
     * Page number for the next load. It starts at 1, and each full page moves it on: with mLimit
     * 10, a first answer of 10 rows makes it 2. A later answer of 4 rows leaves it at 2 and turns
     * load-more off.
     */
    public int mPage = 1;
    /**
     * Page size sent as limit. A page is counted as full only when exactly this many rows come
     * back.
     */
    public int mLimit = 10;

    /**
     * Text of the last successful load time shown by setRefreshTime. Codes 0 and 3 show it again
     * unchanged.
     */
    private String curTimeStr;// 系统时间

    private Thread myThread;
    private RelativeLayout mRelativeLayoutTip = null;//项目容器-操作提示
    private TextView mTip = null;
    private ProgressBar mTipProgressBar = null;
    private Button mBtnRetry = null;

    /**
     * Created when the fragment is built, so its messages run on that thread's looper. They run
     * only after onActivityCreated returns, which means mListView and mMessageAdapter are set by
     * then even though onInit starts loading before they are assigned.
     */
    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The fragment has left its activity (the user moved on before the answer): nothing
            // is shown.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 0:// 连接超时
                    // Case 0 keeps the previous refresh time, notifies the adapter (a refresh may
                    // have emptied the list) and turns load-more off. The tip stays with the retry
                    // button, the only way to load again since pull-to-refresh is off.
                    mTip.setText("加载失败");
                    mTipProgressBar.setVisibility(View.GONE);
                    mBtnRetry.setVisibility(View.VISIBLE);
                    mListView.setRefreshTime(curTimeStr);
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(false);
                    mMessageAdapter.notifyDataSetChanged();
                    break;
                // A full page: the tip is hidden, the time is stamped and load-more is turned on
                // so the next page can be pulled.
                case 1:// 有数据、可加载
                    mRelativeLayoutTip.setVisibility(View.GONE);
                    SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                    Date curDate1 = new Date(System.currentTimeMillis());
                    curTimeStr = dateFormat1.format(curDate1);
                    mListView.setRefreshTime(curTimeStr);
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(true);
                    mMessageAdapter.notifyDataSetChanged();
                    break;
                // A short page or no data: same as case 1 but with load-more off, so the empty
                // view shows if there are no rows.
                case 2:// 有数据、不可加载
                    mRelativeLayoutTip.setVisibility(View.GONE);
                    SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                    Date curDate2 = new Date(System.currentTimeMillis());
                    curTimeStr = dateFormat2.format(curDate2);
                    mListView.setRefreshTime(curTimeStr);
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(false);
                    mMessageAdapter.notifyDataSetChanged();
                    break;
                // The tip is hidden entirely, so no retry button is left, and only the toast
                // reports the rejected token.
                case 3:// Token验证失败
                    mRelativeLayoutTip.setVisibility(View.GONE);
                    mListView.setRefreshTime(curTimeStr);
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    mListView.setPullLoadEnable(false);
                    mMessageAdapter.notifyDataSetChanged();
                    Toast.makeText(getActivity(), "token验证失败", Toast.LENGTH_LONG).show();
                    break;
            }
        }

    };

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_fragment_1, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mBtnBack = (ImageButton) getView().findViewById(R.id.header_btn_back);
        mBtnBack.setVisibility(View.GONE);
        mTxtHeaderName = (TextView) getView().findViewById(R.id.header_text_name);
        mTxtHeaderName.setText("消息通知");
        mBtnRight = (Button) getView().findViewById(R.id.header_btn_right);
        mBtnRight.setVisibility(View.GONE);
        // Token
        mSharedPreferences = getActivity().getSharedPreferences("Config", Context.MODE_PRIVATE);
        // Missing keys read as "". Then the check below skips loading, and the list stays empty
        // behind its empty view.
        mToken = mSharedPreferences.getString("token", "");
        mUid = mSharedPreferences.getString("uid", "");

        mRelativeLayoutTip = (RelativeLayout) getView().findViewById(R.id.rl_tip);
        mRelativeLayoutTip.setVisibility(View.GONE);
        mTip = (TextView) getView().findViewById(R.id.tip);
        mTipProgressBar = (ProgressBar) getView().findViewById(R.id.tip_progressbar);
        mBtnRetry = (Button) getView().findViewById(R.id.btn_retry);
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTip.setText("正在加载数据...");
                mTip.setTextColor(Color.rgb(121, 118, 117));
                mTipProgressBar.setVisibility(View.VISIBLE);
                mBtnRetry.setVisibility(View.GONE);
                // Retry reloads from page 1 through onRefresh, which clears the old rows, rather
                // than repeating the last page.
                onRefresh();
            }
        });

        // 初始化数据
        try {
            // Both values are needed in every request URL, so without either of them no request is
            // sent.
            if (!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase("")) {
                onInit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 当前系统时间
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        curTimeStr = dateFormat.format(curDate);

        // The adapter is given mMessageList itself, so rows that postRows adds show up once
        // notifyDataSetChanged is called.
        mMessageAdapter = new MessageAdapter(getActivity(), mMessageList);
        mListView = (XListView) getView().findViewById(R.id.xListView);
        mListView.setAdapter(mMessageAdapter);
        mListView.setPullLoadEnable(true);
        // Pull-to-refresh is off, so onRefresh is reached only through the retry button.
        mListView.setPullRefreshEnable(false);
        mListView.setXListViewListener(this);
        // 0 is a transparent cache colour hint, so the list background is not painted over while
        // scrolling.
        mListView.setCacheColorHint(0);

        // Overrides the true set above: load-more stays off until a full page makes the handler's
        // case 1 turn it on.
        mListView.setPullLoadEnable(false);
        mListView.setEmptyView(getView().findViewById(R.id.listview_empty_message));
        mListView.setRefreshTime(curTimeStr);
    }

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
     * 初始化数据
     */
    private void onInit() throws Exception {
        // Shows the tip with the loading text and hides retry until an answer arrives.
        mTip.setText("正在加载数据...");
        mTip.setTextColor(Color.rgb(121, 118, 117));
        mRelativeLayoutTip.setVisibility(View.VISIBLE);
        mBtnRetry.setVisibility(View.GONE);
        // Only the first call builds and starts a thread. Later calls show the loading tip but
        // fetch nothing while myThread is set.
        if (myThread == null) {

            myThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Page, limit, uid and token are joined into the query unencoded, for
                        // example page=1&limit=10 on the first load.
                        String url = AppManager.getOldApi() + "/message-list?page=" + mPage + "&limit=" + mLimit + "&uid=" + mUid + "&token=" + mToken;
                        String content = HttpUtils.get(url);
                        System.out.println("消息初始返回值=============" + content);
                        // json格式转成MessageBean对象
                        Gson gson = new Gson();
                        MessageBean messageBean = gson.fromJson(content, MessageBean.class);
                        // The code is compared as "SUCCESS".equalsIgnoreCase(...), so a null code
                        // does not throw and falls through to the else branch, giving 0. Any other
                        // unknown code also gives 0.
                        if ("SUCCESS".equalsIgnoreCase(messageBean.getCode())) {
                            int sizeMessage = messageBean.getData().size();
                            if (sizeMessage > 0) {
                                List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
                                for (int i = 0; i < sizeMessage; i++) {
                                    HashMap<String, Object> hashMapMessage = new HashMap<String, Object>();
                                    hashMapMessage.put("id", messageBean.getData().get(i).getId());
                                    hashMapMessage.put("message", messageBean.getData().get(i).getMessage());
                                    hashMapMessage.put("createtime", messageBean.getData().get(i).getCreatetime());
                                    rows.add(hashMapMessage);// 数据添加在listview的最后面
                                }
                                postRows(false, rows);
                                if (sizeMessage == mLimit) {// 返回limit条数据，可加载
                                    // Advanced on the worker thread before code 1 is sent, so the
                                    // next onLoadMore asks for the following page.
                                    mPage++;
                                    Message message = myHandler.obtainMessage();
                                    message.what = 1;
                                    myHandler.sendMessage(message);
                                } else if (sizeMessage < mLimit) {// 不足limit条数据，不可加载
                                    Message message = myHandler.obtainMessage();
                                    message.what = 2;
                                    myHandler.sendMessage(message);
                                }
                            } else {// 无数据
                                Message message = myHandler.obtainMessage();
                                message.what = 2;
                                myHandler.sendMessage(message);
                            }
                        } else if ("FAIL".equalsIgnoreCase(messageBean.getCode())) { // token失效
                            Message message = myHandler.obtainMessage();
                            message.what = 3;
                            myHandler.sendMessage(message);
                        } else if ("NULL".equalsIgnoreCase(messageBean.getCode())) {// 无数据
                            Message message = myHandler.obtainMessage();
                            message.what = 2;
                            myHandler.sendMessage(message);
                        } else {// 连接超时
                            Message message = myHandler.obtainMessage();
                            message.what = 0;
                            myHandler.sendMessage(message);
                        }
                    } catch (Exception e) {
                        // Any exception, such as a network error, bad JSON or a SUCCESS answer
                        // without data, ends as code 0 with the retry button.
                        e.printStackTrace();
                        // 连接超时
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
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // A new thread is built on every call, and a new Thread is never alive, so the start below
        // always runs even if an earlier load is still in flight.
        myThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Always page 1, because a refresh rebuilds the list from the beginning.
                    String message_refresh_url = AppManager.getOldApi() + "/message-list?page=" + 1 + "&limit=" + mLimit + "&uid=" + mUid + "&token=" + mToken;
                    String mRefreshContent = HttpUtils.get(message_refresh_url);
                    System.out.println("消息刷新返回值=============" + mRefreshContent);
                    // json格式转成MessageBean对象
                    Gson mGson = new Gson();
                    MessageBean mRefreshMessageBean = mGson.fromJson(mRefreshContent, MessageBean.class);
                    // The clear is queued as soon as the answer parses, whatever its code, so a
                    // FAIL or NULL answer also empties the list. If the request or the parse
                    // throws, the old rows stay.
                    postRows(true, null);
                    if ("SUCCESS".equalsIgnoreCase(mRefreshMessageBean.getCode())) {
                        int sizeMessage = mRefreshMessageBean.getData().size();
                        if (sizeMessage > 0) {
                            List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
                            for (int i = 0; i < sizeMessage; i++) {
                                HashMap<String, Object> hashMapMessage = new HashMap<String, Object>();
                                hashMapMessage.put("id", mRefreshMessageBean.getData().get(i).getId());
                                hashMapMessage.put("message", mRefreshMessageBean.getData().get(i).getMessage());
                                hashMapMessage.put("createtime", mRefreshMessageBean.getData().get(i).getCreatetime());
                                rows.add(hashMapMessage);// 数据添加在listview的最后
                            }
                            // Queued after the clear, and the handler runs them in order, so the
                            // new page replaces the old rows rather than joining them.
                            postRows(false, rows);
                            if (sizeMessage == mLimit) {// 返回limit条数据，可加载
                                // Page 1 has just loaded, so the next load-more asks for page 2 no
                                // matter what mPage held before. A short first page leaves mPage
                                // unchanged, but load-more is then off.
                                mPage = 2;
                                Message message = myHandler.obtainMessage();
                                message.what = 1;
                                myHandler.sendMessage(message);
                            } else if (sizeMessage < mLimit) {// 不足limit条数据，不可加载
                                Message message = myHandler.obtainMessage();
                                message.what = 2;
                                myHandler.sendMessage(message);
                            }
                        } else {// 无数据
                            Message message = myHandler.obtainMessage();
                            message.what = 2;
                            myHandler.sendMessage(message);
                        }

                    } else if ("FAIL".equalsIgnoreCase(mRefreshMessageBean.getCode())) { // token失效
                        Message message = myHandler.obtainMessage();
                        message.what = 3;
                        myHandler.sendMessage(message);
                    } else if ("NULL".equalsIgnoreCase(mRefreshMessageBean.getCode())) {// 无数据
                        Message message = myHandler.obtainMessage();
                        message.what = 2;
                        myHandler.sendMessage(message);
                    } else {// 连接超时
                        Message message = myHandler.obtainMessage();
                        message.what = 0;
                        myHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // 连接超时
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

    /**
     * 上拉加载更多
     */
    @Override
    public void onLoadMore() {
        myThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Uses the page that the last full answer moved mPage on to.
                    String message_loadmore_url = AppManager.getOldApi() + "/message-list?page=" + mPage + "&limit=" + mLimit + "&uid=" + mUid + "&token=" + mToken;
                    String mLoadmoreContent = HttpUtils.get(message_loadmore_url);
                    System.out.println("消息分页返回值=============" + mLoadmoreContent);
                    // json格式转成MessageBean对象
                    Gson mLoadmoreGson = new Gson();
                    MessageBean mLoadmoreMessageBean = mLoadmoreGson.fromJson(mLoadmoreContent, MessageBean.class);
                    if ("SUCCESS".equalsIgnoreCase(mLoadmoreMessageBean.getCode())) {
                        int sizeMessage = mLoadmoreMessageBean.getData().size();
                        if (sizeMessage > 0) {
                            List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
                            for (int i = 0; i < sizeMessage; i++) {
                                HashMap<String, Object> hashMapMessage = new HashMap<String, Object>();
                                hashMapMessage.put("id", mLoadmoreMessageBean.getData().get(i).getId());
                                hashMapMessage.put("message", mLoadmoreMessageBean.getData().get(i).getMessage());
                                hashMapMessage.put("createtime", mLoadmoreMessageBean.getData().get(i).getCreatetime());
                                rows.add(hashMapMessage);// 数据添加在listview的最后
                            }
                            // Appended after the rows already shown, keeping the server's order.
                            postRows(false, rows);
                            if (sizeMessage == mLimit) {// 返回limit条数据，可加载
                                // Only a full page moves on. Code 2 after a short page disables
                                // load-more, so the same page is not asked for again.
                                mPage++;
                                Message message = myHandler.obtainMessage();
                                message.what = 1;
                                myHandler.sendMessage(message);
                            } else if (sizeMessage < mLimit) {// 不足limit条数据，不可加载
                                Message message = myHandler.obtainMessage();
                                message.what = 2;
                                myHandler.sendMessage(message);
                            }
                        } else {// 无数据
                            Message message = myHandler.obtainMessage();
                            message.what = 2;
                            myHandler.sendMessage(message);
                        }
                    } else if ("FAIL".equalsIgnoreCase(mLoadmoreMessageBean.getCode())) { // token失效
                        Message message = myHandler.obtainMessage();
                        message.what = 3;
                        myHandler.sendMessage(message);
                    } else if ("NULL".equalsIgnoreCase(mLoadmoreMessageBean.getCode())) {// 无数据
                        Message message = myHandler.obtainMessage();
                        message.what = 2;
                        myHandler.sendMessage(message);
                    } else {// 连接超时
                        Message message = myHandler.obtainMessage();
                        message.what = 0;
                        myHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    // Case 0 turns load-more off, so after a failed page only retry, which reloads
                    // from page 1, can fetch again.
                    e.printStackTrace();
                    // 连接超时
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

    /**
     * The load threads hand their rows over here, so mMessageList changes only on the handler's
     * thread, ahead of the message that notifies the adapter (a ListView laid out between a
     * change of its rows and that notice throws).
     */
    private void postRows(final boolean clear, final List<HashMap<String, Object>> rows) {
        // Both the runnable and the result message that follows it go to myHandler, which handles
        // them in the order sent. So the clear and add always land before notifyDataSetChanged. A
        // null rows only clears, and clear false only appends.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                if (clear) {
                    mMessageList.clear();
                }
                if (rows != null) {
                    mMessageList.addAll(rows);
                }
            }
        });
    }
}
