/*
 * Lets a user search work orders by number, start date and end date, and requires at least one of
 * the three. The two date fields are filled through managed date picker dialogs that share one set
 * of year, month and day fields. Submitting shows a progress dialog and posts the criteria, with
 * the stored uid and token, from a background thread. That thread hands the parsed rows and a
 * result code to myHandler. On success the handler refills mOrderList, hides the criteria layout
 * and shows the list; otherwise it shows a toast.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.adapter.OrderAdapterNew;
import com.seltavia.staffs.bean.OrderBean;
import com.seltavia.staffs.util.HttpUtils;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 工单搜索
 */
@SuppressLint("NewApi")
public class OrderSearchActivity extends Activity {

    private ImageButton mBtnHeaderLeft;
    private Button mBtnRight;
    private TextView mTxtHeaderName;

    private RelativeLayout mRlCon;
    private EditText mEdtNumber;
    private TextView mTxtStarttime, mTxtEndtime;

    private SharedPreferences mSharedPreferences;

    public String mToken, mUid;
    public OrderAdapterNew mOrderAdapter;
    /**
     * The adapter gets this list in onCreate, and later searches change it only inside the
     * runnable queued by postRows, so this one instance has to stay in place rather than be
     * reassigned.
     */
    public LinkedList<OrderBean.OrderListBean> mOrderList = new LinkedList<OrderBean.OrderListBean>();
    public ListView mListView;
    /**
     * Assigned again on each accepted submit, and the handler dismisses whichever dialog this
     * field holds when a result message arrives.
     */
    public ProgressDialog mProgressDialog;

    /**
     * Message codes: 0 means the server code was neither SUCCESS nor NULL, 1 means results have
     * replaced mOrderList's rows, 2 means the server code was NULL, and 3 means the request or
     * parsing threw. Every case dismisses the dialog opened on submit.
     */
    @SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mProgressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    mProgressDialog.dismiss();
                    mRlCon.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    // The adapter wraps mOrderList itself, so a notify is enough to show the rows
                    // handed over by the search thread.
                    mOrderAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    mProgressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "没有符合搜索条件的工单", Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    mProgressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "请重试", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_search);

        mBtnHeaderLeft = (ImageButton) findViewById(R.id.header_btn_back);
        mBtnHeaderLeft.setImageDrawable(getResources().getDrawable(R.drawable.fanhui, null));
        mBtnHeaderLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderSearchActivity.this.finish();
            }
        });

        mTxtHeaderName = (TextView) findViewById(R.id.header_text_name);
        mTxtHeaderName.setText("工单搜索");

        mBtnRight = (Button) findViewById(R.id.header_btn_right);
        mBtnRight.setVisibility(View.GONE);

        mEdtNumber = (EditText) findViewById(R.id.edt_order_number);
        mTxtStarttime = (TextView) findViewById(R.id.txt_starttime);
        mTxtStarttime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DATE_START);
            }
        });

        mTxtEndtime = (TextView) findViewById(R.id.txt_endtime);
        mTxtEndtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DATE_END);
            }
        });

        // The pickers open on today's date until a date is chosen; from then on both date
        // listeners overwrite these same fields.
        final Calendar ca = Calendar.getInstance();
        mYear = ca.get(Calendar.YEAR);
        mMonth = ca.get(Calendar.MONTH);
        mDay = ca.get(Calendar.DAY_OF_MONTH);

        // Credentials are read once, when the screen is created, with empty-string defaults, so a
        // missing uid or token is still sent, just empty.
        mSharedPreferences = getSharedPreferences("Config", Context.MODE_PRIVATE);
        mToken = mSharedPreferences.getString("token", "");
        mUid = mSharedPreferences.getString("uid", "");

        mRlCon = (RelativeLayout) findViewById(R.id.rl_con);

        mOrderAdapter = new OrderAdapterNew(OrderSearchActivity.this, mOrderList);
        mListView = (ListView) findViewById(R.id.lv_order);
        mListView.setAdapter(mOrderAdapter);
        mListView.setCacheColorHint(0);

        //按钮
        Button mBtnSubmit = (Button) findViewById(R.id.btn_submit);
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields are sent as empty strings; the date texts come from display or
                // display2, and trim drops the trailing space those methods append.
                final String mStrNumber = mEdtNumber.getText().toString().trim();
                final String mStrStartTime = mTxtStarttime.getText().toString().trim();
                final String mStrEndTime = mTxtEndtime.getText().toString().trim();
                boolean isCondition = true;
                // With number, start and end all empty, nothing is sent and only the hint toast
                // appears; a number alone, or a single date, is enough to start a search.
                if ("".equalsIgnoreCase(mStrNumber) && "".equalsIgnoreCase(mStrStartTime) && "".equalsIgnoreCase(mStrEndTime)) {
                    isCondition = false;
                }
                if (isCondition) {
                    mProgressDialog = ProgressDialog.show(OrderSearchActivity.this, "", "正在搜索...");
                    new Thread() {
                        @Override
                        public void run() {
                            //解析返回值
                            String httpUrl = AppManager.getOldApi() + "/workorder-search";
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("uid", mUid);
                            params.put("token", mToken);
                            params.put("number", mStrNumber);
                            params.put("starttime", mStrStartTime);
                            params.put("endtime", mStrEndTime);
                            Message message;
                            try {
                                String httpPostState = HttpUtils.post(httpUrl, params);
                                System.out.println("搜索返回值=============" + httpPostState);
                                Gson gson = new Gson();
                                OrderBean orderBean = gson.fromJson(httpPostState, OrderBean.class);
                                // The code is compared case-insensitively; a code that is neither
                                // SUCCESS nor NULL, including a null code, ends as message 0.
                                if ("SUCCESS".equalsIgnoreCase(orderBean.getCode())) {
                                    // The rows of a new search replace those of the one before.
                                    postRows(orderBean.getData());
                                    // Queued on the same handler after the runnable from postRows,
                                    // so the notify in case 1 runs only once mOrderList already
                                    // holds the new rows.
                                    message = myHandler.obtainMessage();
                                    message.what = 1;
                                    myHandler.sendMessage(message);
                                } else {
                                    if ("NULL".equalsIgnoreCase(orderBean.getCode())) {
                                        message = myHandler.obtainMessage();
                                        message.what = 2;
                                        myHandler.sendMessage(message);
                                    } else {
                                        message = myHandler.obtainMessage();
                                        message.what = 0;
                                        myHandler.sendMessage(message);
                                    }
                                }
                            } catch (Exception e) {
                                message = myHandler.obtainMessage();
                                message.what = 3;
                                myHandler.sendMessage(message);
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } else {
                    Toast.makeText(getApplicationContext(), "至少输入一项查询条件", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Shared by both pickers; onCreateDialog builds a managed dialog only the first time its id is
     * shown, so an end picker first opened after a start date was chosen starts on that start
     * date.
     */
    int mYear;
    int mMonth;
    int mDay;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; any other id yields no
     * dialog.
     */
    final int DATE_START = 1;
    final int DATE_END = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DATE_START:
                return new DatePickerDialog(OrderSearchActivity.this, DatePickerDialog.THEME_HOLO_LIGHT, mdateListener, mYear, mMonth, mDay);
            case DATE_END:
                return new DatePickerDialog(OrderSearchActivity.this, DatePickerDialog.THEME_HOLO_LIGHT, mdateListener2, mYear, mMonth, mDay);
        }
        return null;
    }

    /**
     * Start-date listener that stores the picked date in the shared fields and then writes it to
     * the start text view.
     */
    private DatePickerDialog.OnDateSetListener mdateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            mYear = year;
            mMonth = month;
            mDay = dayOfMonth;
            display();
        }
    };

    /**
     * End-date listener that stores the picked date in the same shared fields and then writes it
     * to the end text view.
     */
    private DatePickerDialog.OnDateSetListener mdateListener2 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            mYear = year;
            mMonth = month;
            mDay = dayOfMonth;
            display2();
        }
    };

    /**
     * 显示
     */
    public void display() {
        // The picker's month is zero-based, so one is added; there is no zero padding and a space
        // is appended. For example, year Y, month index 0 and day 7 give "Y-1-7 ".
        mTxtStarttime.setText(new StringBuffer().append(mYear).append("-").append(mMonth + 1).append("-").append(mDay).append(" "));
    }

    /**
     * 显示
     */
    public void display2() {
        // Same format as display, written to the end-date field from the same shared fields.
        mTxtEndtime.setText(new StringBuffer().append(mYear).append("-").append(mMonth + 1).append("-").append(mDay).append(" "));
    }

    /**
     * The search thread hands its rows over here, so mOrderList changes only on the handler's
     * thread, in place of the last search's rows, ahead of the message that notifies the adapter
     * (a ListView laid out between a change of its rows and that notice throws).
     */
    private void postRows(final List<OrderBean.OrderListBean> rows) {
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing first means an empty row list from a successful search leaves the list
                // empty instead of keeping the last search's rows.
                mOrderList.clear();
                mOrderList.addAll(rows);
            }
        });
    }

}
