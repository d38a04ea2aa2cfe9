/*
 * Shows a paged list of commission records, plus three totals, filtered by a settlement status and
 * a start and end date, all fetched from a server endpoint. Each load (onInit, onRefresh,
 * onLoadMore) runs on a new background thread. That thread builds a query URL from the token and
 * uid saved in the "Config" preferences, the paging fields and the filter fields, then fetches it
 * with HttpUtils.get and parses the JSON into a CommissionBean with Gson. Parsed rows go to the
 * main thread through postRows, and then a Message on myHandler (1 more pages, 2 end reached, 3
 * token failure, 0 error) updates the totals, ends the list's refresh or load-more state and
 * notifies the adapter. Changing a date, picking a status or pressing retry calls onRefresh, which
 * clears the rows and restarts from page 1.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.adapter.CommissionAdapter;
import com.seltavia.staffs.bean.CommissionBean;
import com.seltavia.staffs.util.HttpUtils;
import com.seltavia.staffs.view.ActionSheetDialog;
import com.seltavia.staffs.view.OnSheetMyItemClickListner;
import com.seltavia.staffs.view.XListView;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 提成明细
 */
@SuppressLint("NewApi")
public class CommissionActivity extends Activity implements
        OnSheetMyItemClickListner, XListView.IXListViewListener {
    private ImageButton mBtnHeaderLeft;
    private TextView mTxtHeaderName;
    private Button mBtnRight;
    
    /**
     * Shows the total commission; it starts with the "commission" extra from the launching Intent
     * and is overwritten by the server's total on every message 1 or 2.
     */
    private TextView mTxtTc;
    /**
     * Settled and unsettled totals; they stay blank until the first message 1 or 2 fills them from
     * the response bundle.
     */
    private TextView mTxtSettlement;
    private TextView mTxtUnsettlement;
    /**
     * The text of these two views is the date filter; every load thread reads it again, and any
     * change to it triggers onRefresh.
     */
    private TextView mTxtStarttime;
    private TextView mTxtEndtime;
    /**
     * Dialog ids passed to showDialog; onCreateDialog maps each one to its own DatePickerDialog.
     */
    final int DATE_START = 1;
    final int DATE_END =2;
    /**
     * The last picked date, shared by both pickers; mMonth is zero-based as Calendar and
     * DatePicker give it, and display adds 1 when writing it out.
     */
    int mYear;
    int mMonth;
    int mDay;
    /**
     * Read from SharedPreferences in onCreate; the initial load and the filter listeners only
     * start a load when both are non-empty.
     */
    public String mToken;
    public String mUid;
    /**
     * Backing list handed to CommissionAdapter; each row is a map with keys id, commission,
     * status, verify, number, starttime, completiontime and process, and it is changed only
     * through postRows on the main thread.
     */
    public LinkedList<HashMap<String, Object>> mCommissionList = new LinkedList<HashMap<String, Object>>();
    /**
     * Next page onLoadMore asks for. With mLimit 10, a refresh that returns 10 rows sets it to 2;
     * a load more of 10 rows then moves it to 3, while one of 7 rows leaves it and turns off
     * pull-to-load.
     */
    public int mPage = 1;
    /**
     * Page size; a page holding exactly this many rows is taken to mean more may follow.
     */
    public int mLimit = 10;
    /**
     * Sent as the verify parameter; the status sheet sets it to "1" for 已结算 or "0" for 未结算.
     */
    public String mStrVerify = "";
    /**
     * Copies of the two date texts, trimmed, taken at the start of every load thread and sent as
     * starttime and completiontime.
     */
    public String mStrStarttime = "";
    public String mStrCompletiontime = "";

    private XListView mListView;
    private CommissionAdapter mCommissionAdapter;
    // 用来存取数据
    private SharedPreferences mSharedPreferences;
    /**
     * Holds the most recent load thread; each load method assigns a fresh, unstarted Thread here
     * before its isAlive check.
     */
    private Thread myThread;
    /**
     * Overlay with a message, a progress bar and a retry button, shown while the first load runs
     * or after a failed load leaves the list empty.
     */
    private RelativeLayout mRelativeLayoutTip = null;
    private TextView mTip = null;
    private ProgressBar mTipProgressBar = null;
    private Button mBtnRetry = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commission);
        mBtnHeaderLeft = (ImageButton) findViewById(R.id.header_btn_back);
        // The two-argument getDrawable exists from API level 21; the class-level
        // SuppressLint("NewApi") silences the lint check for it.
        mBtnHeaderLeft.setImageDrawable(getResources().getDrawable(R.drawable.fanhui, null));
        mBtnHeaderLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommissionActivity.this.finish();
            }
        });
        mTxtHeaderName = (TextView) findViewById(R.id.header_text_name);
        mTxtHeaderName.setText("提成明细");
        mBtnRight = (Button) findViewById(R.id.header_btn_right);
        mBtnRight.setVisibility(View.GONE);
        
        // getExtras returns null when the Intent carries no extras, and the next statement would
        // then throw, so callers must always pass the "commission" extra.
        Bundle bundle = this.getIntent().getExtras();
        mTxtTc = (TextView) findViewById(R.id.tv_tc);
        mTxtTc.setText(bundle.getString("commission"));
        
        mTxtSettlement = (TextView) findViewById(R.id.tv_yjs);
        mTxtUnsettlement = (TextView) findViewById(R.id.tv_wjs);
        
        mTxtStarttime = (TextView) findViewById(R.id.txt_starttime);
        mTxtStarttime.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Activity's managed dialogs call onCreateDialog only the first time an id is
				// shown and reuse that dialog afterwards.
				showDialog(DATE_START);
			}
        });
        mTxtStarttime.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				 
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			// The text changes when display writes a picked date; the reload then uses the new
			// date with page 1. Any exception here is only printed.
			@Override
			public void afterTextChanged(Editable s) {
				try {
                    if (!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase("")) {
                    	onRefresh();
                    } 
                } catch (Exception e) {
                    e.printStackTrace();
                }
				
			}
        });
        
        mTxtEndtime = (TextView) findViewById(R.id.txt_endtime);
        mTxtEndtime.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Opens the end-date picker, whose listener writes through display2.
				showDialog(DATE_END);
				
			}
        	
        });
        mTxtEndtime.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				 
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			// Same rule as the start date: a new end date refreshes the list from page 1 when
			// credentials are present.
			@Override
			public void afterTextChanged(Editable s) {
				try {
                    if (!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase("")) {
                    	onRefresh();
                    } 
                } catch (Exception e) {
                    e.printStackTrace();
                }
				
			}
        });
        
        /*显示日期*/
        final Calendar c = Calendar.getInstance();  
        // Seeds both pickers with today's date; because the managed dialogs are created once,
        // later changes to these fields do not move a picker already created.
        mYear = c.get(Calendar.YEAR);  
        mMonth = c.get(Calendar.MONTH);  
        mDay = c.get(Calendar.DAY_OF_MONTH);  
        
        final TextView mTxtZt = (TextView) findViewById(R.id.zt);
        mTxtZt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	
                // Builds a two-item sheet that can only be closed by choosing an item; each item
                // sets the verify filter, updates the label and refreshes.
                ActionSheetDialog dialog = new ActionSheetDialog(CommissionActivity.this).builder()
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false);

                dialog.addSheetItem("已结算", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {

                            @Override
                            public void onClick(int which) {
                                mStrVerify = "1";
								mTxtZt.setText("已结算");
								
								try {
				                    if (!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase("")) {
				                    	
				                    	// Restarts from page 1, so rows loaded under the previous
				                    	// status are cleared once the response is parsed.
				                    	onRefresh();	
										
				                    } 
				                } catch (Exception e) {
				                    e.printStackTrace();
				                }
							}
                        })
                        .addSheetItem("未结算", ActionSheetDialog.SheetItemColor.Blue,
                                new ActionSheetDialog.OnSheetItemClickListener() {

                                    @Override
                                    public void onClick(int which) {
                                    	// "0" asks the server for unsettled records only.
                                    	mStrVerify = "0";
                                    	mTxtZt.setText("未结算");
                                    	try {
						                    if (!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase("")) {
						                    	onRefresh();
						                    	
						                    } 
						                } catch (Exception e) {
						                    e.printStackTrace();
						                }
									}
                                })
                        .show();
            }
        });
        
		// Credentials are read here, after the listeners are registered and before the first load
		// that needs them.
		mSharedPreferences = getSharedPreferences("Config", MODE_PRIVATE);
		mToken = mSharedPreferences.getString("token", "");
		mUid = mSharedPreferences.getString("uid", "");
		
        mRelativeLayoutTip = (RelativeLayout) findViewById(R.id.rl_tip);
        mRelativeLayoutTip.setVisibility(View.GONE);
        mTip = (TextView) findViewById(R.id.tip);
        mTipProgressBar = (ProgressBar) findViewById(R.id.tip_progressbar);
        mBtnRetry = (Button) findViewById(R.id.btn_retry);
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Puts the overlay back into its loading look and reloads from page 1; the overlay
                // stays visible until the handler hides it on message 1, 2 or 3.
                mTip.setText("正在加载数据...");
                mTip.setTextColor(Color.rgb(0x79, 0x76, 0x75));
                mTipProgressBar.setVisibility(View.VISIBLE);
                onRefresh();
            }
        });
		
		/*
		 * 初始化加载数据
		 */
		try {
            // Without both credentials no load starts, the overlay stays hidden and the list shows
            // only its empty view.
            if (!mToken.equalsIgnoreCase("") && !mUid.equalsIgnoreCase("")) {
            	onInit();
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		// onInit's thread is already running, but its posted rows and message run on the main
		// thread only after onCreate returns, so the adapter and list set here exist by then.
		mCommissionAdapter = new CommissionAdapter(this, mCommissionList);
		mListView = ((XListView) findViewById(R.id.xListView));
		
		mListView.setAdapter(mCommissionAdapter);
		mListView.setPullLoadEnable(true);
		// Pull-to-refresh is off; refreshes come only from the filters and the retry button.
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		mListView.setCacheColorHint(0x00000000);
		// Loading more stays off until a full page arrives and message 1 turns it on.
		mListView.setPullLoadEnable(false);
        // Shown by the list whenever the adapter reports no rows.
        mListView.setEmptyView(findViewById(R.id.listview_empty_commission));
		
	}
	
	/**
     * 初始化加载提成列表
     */
	private void onInit() throws Exception{
        // Shows the overlay in its loading state with retry hidden before the thread starts.
        mTip.setText("正在加载数据...");
        mTip.setTextColor(Color.rgb(0x79, 0x76, 0x75));
        mRelativeLayoutTip.setVisibility(View.VISIBLE);
        mBtnRetry.setVisibility(View.GONE);

		myThread = new Thread() {
            @Override
            public void run() {

            	// The dates are whatever display last wrote (year-month-day, month and day without
            	// padding), or blank if none was picked.
            	mStrStarttime = mTxtStarttime.getText().toString().trim();
            	mStrCompletiontime = mTxtEndtime.getText().toString().trim();
            	
			   try {
                    // Parameters go in the order page, limit, uid, token, verify, completiontime,
                    // starttime, with values appended as they are.
                    String urlPath = AppManager.getOldApi()+"/commission?page=" + mPage
                    + "&limit=" + mLimit + "&uid=" + mUid + "&token=" + mToken +"&verify="
                    + mStrVerify +"&completiontime="+ mStrCompletiontime + "&starttime="
                    + mStrStarttime;
                    // token 不写入日志
                    String logUrl = urlPath.replace("&token=" + mToken, "&token=***");
                    System.out.println("============urlPath=="+logUrl);
                    
					// Blocking request made on this background thread, never on the main thread.
					String result = HttpUtils.get(urlPath);
                    System.out.println("提成初始返回值"
							+ "=============" + result +",url="+logUrl);
                    // Gson returns null for a null body and throws on malformed JSON; either way
                    // the next access fails and the catch below sends message 0.
                    CommissionBean commissionBean = new Gson().fromJson(result, CommissionBean.class);
                    
					// The response code is compared without regard to case: SUCCESS carries rows,
					// FAIL means the token was rejected, NULL means nothing to show, anything else
					// is an error.
					if ("SUCCESS".equalsIgnoreCase(commissionBean.getCode())) 
					{
						int number = commissionBean.getData().size();
						if (number > 0) 
						{
							// Rows are built in a local list so this thread never touches
							// mCommissionList directly.
							LinkedList<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
							for (int i = 0; i < number; i++) 
							{
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("id", commissionBean.getData().get(i).getId());
								map.put("commission", commissionBean.getData().get(i).getCommission());
									
								map.put("status", commissionBean.getData().get(i).getStatus());
								map.put("verify", commissionBean.getData().get(i).getVerify());
								map.put("number", commissionBean.getData().get(i).getNumber());
								map.put("starttime",commissionBean.getData().get(i).getStarttime());									//起始时间
								map.put("completiontime",commissionBean.getData().get(i).getCompletiontime());
								map.put("process",commissionBean.getData().get(i).getProcess());
								
								rows.add(map);
							}
							// Posted before the message below; both go to the same handler queue,
							// so the rows are in the list before the adapter is notified.
							postRows(false, rows);
							// A full page moves mPage on, and message 1 enables pull-to-load for
							// the next page.
							if (number == mLimit)
							{
								mPage++;
								Message message = myHandler.obtainMessage();
								message.what =1;//有数据返回
								Bundle bundle = new Bundle(); 
								bundle.putString("commission", commissionBean.getCommission());
								bundle.putString("settlement", commissionBean.getSettlement());
								bundle.putString("unsettlement", commissionBean.getUnsettlement());
								message.setData(bundle);
								myHandler.sendMessage(message);
							} 
							else if (number < mLimit)
							{
								Message message = myHandler.obtainMessage();
								message.what =2;//有数据已显示完成
								Bundle bundle = new Bundle(); 
								bundle.putString("commission", commissionBean.getCommission());
								bundle.putString("settlement", commissionBean.getSettlement());
								bundle.putString("unsettlement", commissionBean.getUnsettlement());
								message.setData(bundle);
								myHandler.sendMessage(message);
							}

						}
						else {
							Message message = myHandler.obtainMessage();
							message.what =2;//有数据已显示完成
							Bundle bundle = new Bundle(); 
							bundle.putString("commission", commissionBean.getCommission());
							bundle.putString("settlement", commissionBean.getSettlement());
							bundle.putString("unsettlement", commissionBean.getUnsettlement());
							message.setData(bundle);
							myHandler.sendMessage(message);
						}
					}else if("FAIL".equalsIgnoreCase(commissionBean.getCode()))
					{
						Message message = myHandler.obtainMessage();
						message.what =3;//token验证失败
						myHandler.sendMessage(message);
					}else if("NULL".equalsIgnoreCase(commissionBean.getCode()))
					{
						Message message = myHandler.obtainMessage();
						message.what =2;//有数据已显示完成
						Bundle bundle = new Bundle(); 
						bundle.putString("commission", commissionBean.getCommission());
						bundle.putString("settlement", commissionBean.getSettlement());
						bundle.putString("unsettlement", commissionBean.getUnsettlement());
						message.setData(bundle);
						myHandler.sendMessage(message);
					}
					else {
						Message message = myHandler.obtainMessage();
						message.what =0;//无数据显示
						myHandler.sendMessage(message);
					}
				}catch (Exception e) {
					e.printStackTrace();
					Message message = myHandler.obtainMessage();
					message.what =0;//无数据显示
					myHandler.sendMessage(message);
				} 
            }
                
        };
        
        // myThread was just assigned an unstarted Thread, so isAlive is false and start always
        // runs.
        if(!myThread.isAlive()){
			myThread.start();
        }
    }
	
	@Override
    protected Dialog onCreateDialog(int id) {  
        // Each id gets its own listener, so the start picker writes the start field and the end
        // picker the end field; any other id returns null.
        switch (id) {  
            case DATE_START: 
            	return new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,mdateListener,mYear, mMonth, mDay);
            case DATE_END:
            	return new DatePickerDialog(this,DatePickerDialog.THEME_HOLO_LIGHT,mdateListener2,mYear, mMonth, mDay);
        }  
        return null;  
    }  

    //设置日期 利用StringBuffer追加
    public void display(){  
        // Writes year, month + 1 and day with dashes and a trailing space; monthOfYear 2 shows as
        // 3. The space is trimmed before sending, and setText fires the start-date watcher.
        mTxtStarttime.setText(new StringBuffer().append(mYear).append("-").append(mMonth + 1).append("-")  
                .append(mDay).append(" "));  
    } 
    public void display2(){  
        // Same format into the end-date view, whose watcher then refreshes the list.
        mTxtEndtime.setText(new StringBuffer().append(mYear).append("-").append(mMonth + 1).append("-")  
                .append(mDay).append(" "));  
    } 
    
    
    private DatePickerDialog.OnDateSetListener mdateListener = // 选择开始日期 
            new DatePickerDialog.OnDateSetListener() {   
                        @Override  
                        public void onDateSet(DatePicker view, int year, int monthOfYear,  
                                int dayOfMonth) {  
                            // Both listeners write the same three fields, so the last picked date
                            // is what display and display2 format.
                            mYear = year;  
                            mMonth = monthOfYear;  
                            mDay = dayOfMonth;    
                            display();
                        }  
                          
            };  
    private DatePickerDialog.OnDateSetListener mdateListener2 = // 选择结束日期 
            new DatePickerDialog.OnDateSetListener() {   
                        @Override  
                        public void onDateSet(DatePicker view, int year, int monthOfYear,  
                                int dayOfMonth) {  
                            mYear = year;  
                            mMonth = monthOfYear;  
                            mDay = dayOfMonth;    
                            display2();
                        }  
                          
            };  
    
    @Override  
    public void onClickItem(int which, String text) {  
    	TextView view = (TextView) findViewById(R.id.zt);
        view.setText(text);
    }  
	
    /**
     * 刷新
     */
    @Override
    public void onRefresh() {
        // Reloads page 1 with the current filters; it does not show the loading overlay itself.
        myThread = new Thread() {
            @Override
            public void run() {

            	// Filters are read again here, so a date just written by display is included.
            	mStrStarttime = mTxtStarttime.getText().toString().trim();
            	mStrCompletiontime = mTxtEndtime.getText().toString().trim();
        try {
                // The page is fixed at 1 no matter what mPage holds.
                String urlPath = AppManager.getOldApi()+"/commission?page=" 
                + "1"         	
                + "&limit=" + mLimit + "&uid=" + mUid + "&token=" + mToken +"&verify="
                + mStrVerify + "&completiontime="+ mStrCompletiontime + "&starttime="+ mStrStarttime;
        	    System.out.println("============刷新urlPath=="+urlPath.replace("&token=" + mToken, "&token=***"));
					String result = HttpUtils.get(urlPath);
					System.out.println("报料刷新返回值"
							+ "=============" + result);
					 CommissionBean commissionBean = new Gson().fromJson(result, CommissionBean.class);
	                    
						// Clears the rows for every parsed response, including FAIL and NULL
						// codes; only a request or parse failure before this point keeps the old
						// rows.
						postRows(true, null);
						if ("SUCCESS".equalsIgnoreCase(commissionBean.getCode())) 
						{
							int number = commissionBean.getData().size();
							if (number > 0) 
							{
								LinkedList<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
								for (int i = 0; i < number; i++) 
								{
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("id", commissionBean.getData().get(i).getId());
									map.put("commission", commissionBean.getData().get(i).getCommission());
										
									map.put("status", commissionBean.getData().get(i).getStatus());
									map.put("verify", commissionBean.getData().get(i).getVerify());
									map.put("number", commissionBean.getData().get(i).getNumber());
									map.put("starttime",commissionBean.getData().get(i).getStarttime());									//起始时间
									map.put("completiontime",commissionBean.getData().get(i).getCompletiontime());
									map.put("process",commissionBean.getData().get(i).getProcess());
									
									rows.add(map);
								}
								postRows(false, rows);
								
								if (number == mLimit) 
								{
									// Page 1 came back full, so the next load more asks for page
									// 2.
									mPage = 2;
									Message message = myHandler.obtainMessage();
									message.what =1;//有数据返回
									Bundle bundle = new Bundle(); 
									bundle.putString("commission", commissionBean.getCommission());
									bundle.putString("settlement", commissionBean.getSettlement());
									bundle.putString("unsettlement", commissionBean.getUnsettlement());
									message.setData(bundle);
									myHandler.sendMessage(message);
								} 
								else if (number < mLimit)
								{
									Message message = myHandler.obtainMessage();
									message.what =2;//有数据已显示完成
									Bundle bundle = new Bundle(); 
									bundle.putString("commission", commissionBean.getCommission());
									bundle.putString("settlement", commissionBean.getSettlement());
									bundle.putString("unsettlement", commissionBean.getUnsettlement());
									message.setData(bundle);
									myHandler.sendMessage(message);
								}
								
								
							}
							else {
								Message message = myHandler.obtainMessage();
								message.what =2;//有数据已显示完成
								Bundle bundle = new Bundle(); 
								bundle.putString("commission", commissionBean.getCommission());
								bundle.putString("settlement", commissionBean.getSettlement());
								bundle.putString("unsettlement", commissionBean.getUnsettlement());
								message.setData(bundle);
								myHandler.sendMessage(message);
							}
						} 
						else if("FAIL".equalsIgnoreCase(commissionBean.getCode()))
						{
							// The list is already empty here; the handler shows the toast and ends
							// loading.
							Message message = myHandler.obtainMessage();
							message.what =3;//token验证失败
							myHandler.sendMessage(message);
						}else if("NULL".equalsIgnoreCase(commissionBean.getCode()))
						{
							Message message = myHandler.obtainMessage();
							message.what =2;//有数据已显示完成
							Bundle bundle = new Bundle(); 
							bundle.putString("commission", commissionBean.getCommission());
							bundle.putString("settlement", commissionBean.getSettlement());
							bundle.putString("unsettlement", commissionBean.getUnsettlement());
							message.setData(bundle);
							myHandler.sendMessage(message);
						}
						else {
							Message message = myHandler.obtainMessage();
							message.what =0;//无数据显示
							myHandler.sendMessage(message);
						}
				 } catch (Exception e) {
						e.printStackTrace();
						Message message = myHandler.obtainMessage();
						message.what =0;//无数据显示
						myHandler.sendMessage(message);
				  } 
            }
                
        };
        
        if(!myThread.isAlive()){
	            myThread.start();
        } 
    }

    @SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            // Hides the overlay, shows the totals and enables pull-to-load because the last page
            // was full.
            case 1://有数据返回
            	
            	mRelativeLayoutTip.setVisibility(View.GONE);
            	Bundle bundle = msg.getData();
    			
            	// Totals come from the message bundle; the rows were already added to
            	// mCommissionList through postRows.
            	mTxtTc.setText(bundle.getString("commission"));
    			mTxtSettlement.setText(bundle.getString("settlement"));
    			mTxtUnsettlement.setText(bundle.getString("unsettlement"));
    			mListView.stopRefresh();
            	mListView.stopLoadMore();
            	mListView.setPullLoadEnable(true);
            	mCommissionAdapter.notifyDataSetChanged();
            	break;
            // Same as case 1 but disables pull-to-load, since the last page was short or empty.
            case 2://有数据显示完成
            	
            	mRelativeLayoutTip.setVisibility(View.GONE);
            	Bundle bundle2 = msg.getData();
    			
            	mTxtTc.setText(bundle2.getString("commission"));
    			mTxtSettlement.setText(bundle2.getString("settlement"));
    			mTxtUnsettlement.setText(bundle2.getString("unsettlement"));
    			
            	mListView.stopRefresh();
            	mListView.stopLoadMore();
            	mListView.setPullLoadEnable(false);
            	mCommissionAdapter.notifyDataSetChanged();
            	break;
            // Leaves the totals as they were and disables paging until a filter change or retry
            // reloads.
            case 3://token验证失败
            	mRelativeLayoutTip.setVisibility(View.GONE);
            	mListView.stopRefresh();
    			mListView.stopLoadMore();
    			mListView.setPullLoadEnable(false);
    			mCommissionAdapter.notifyDataSetChanged();
            	Toast.makeText(CommissionActivity.this, "token验证失败"	, Toast.LENGTH_LONG).show();
            	break;
            case 0://无数据显示
                // With no rows to show, the tip stays up with the retry button, the only way to
                // load the list again with the same filters.
                if (mCommissionList.isEmpty()) {
                    mTip.setText("加载失败");
                    mTipProgressBar.setVisibility(View.GONE);
                    mBtnRetry.setVisibility(View.VISIBLE);
                    mRelativeLayoutTip.setVisibility(View.VISIBLE);
                } else {
                    mRelativeLayoutTip.setVisibility(View.GONE);
                }
                mListView.stopRefresh();
                mListView.stopLoadMore();
                // Pull-to-load stays off after an error until a refresh delivers a full page.
                mListView.setPullLoadEnable(false);
                // A refresh with an unknown code has already emptied the list.
                mCommissionAdapter.notifyDataSetChanged();
                break;
            default:
                break;
            }
            
        }
    };
    
    @Override
    public void onLoadMore() {
        // Called by the list when pull-to-load is enabled; requests mPage with the same filters,
        // without clearing existing rows.
        myThread = new Thread() {
            @Override
            public void run() {
            	
            	mStrStarttime = mTxtStarttime.getText().toString().trim();
            	mStrCompletiontime = mTxtEndtime.getText().toString().trim();
                String urlPath ;
        try {
                    urlPath =AppManager.getOldApi()+"/commission?page=" + mPage
                    + "&limit=" + mLimit + "&uid=" + mUid + "&token=" + mToken +"&verify="
                    + mStrVerify +"&completiontime="+ mStrCompletiontime + "&starttime="
                    + mStrStarttime;
                    String result = HttpUtils.get(urlPath);
				    System.out.println("报料分页返回值"
							+ "=============" + result);
				    // A null or malformed body fails on the getters below and ends as message 0
				    // through the catch.
				    CommissionBean commissionBean = new Gson().fromJson(result, CommissionBean.class);
				    // The totals go with every page, as in onInit and onRefresh.
				    Bundle totals = new Bundle();
				    totals.putString("commission", commissionBean.getCommission());
				    totals.putString("settlement", commissionBean.getSettlement());
				    totals.putString("unsettlement", commissionBean.getUnsettlement());
						if ("SUCCESS".equalsIgnoreCase(commissionBean.getCode())) 
						{
							int number = commissionBean.getData().size();
							if (number > 0) {
								LinkedList<HashMap<String, Object>> rows = new LinkedList<HashMap<String, Object>>();
								for (int i = 0; i < number; i++) {
									HashMap<String, Object> map = new HashMap<String, Object>();
									map.put("id", commissionBean.getData().get(i).getId());
									map.put("commission", commissionBean.getData().get(i).getCommission());
										
									map.put("number", commissionBean.getData().get(i).getNumber());
									map.put("status", commissionBean.getData().get(i).getStatus());
									map.put("verify", commissionBean.getData().get(i).getVerify());
									map.put("starttime",commissionBean.getData().get(i).getStarttime());
									map.put("completiontime",commissionBean.getData().get(i).getCompletiontime());
									map.put("process",commissionBean.getData().get(i).getProcess());
									
									rows.add(map);
								}
								// Appends to the existing rows, before the message that notifies
								// the adapter.
								postRows(false, rows);
								
								// A full page moves mPage on and keeps pull-to-load enabled
								// through message 1.
								if (number == mLimit) {
									mPage++;
									Message message = myHandler.obtainMessage();
									message.what =1;//有数据返回
									message.setData(totals);
									myHandler.sendMessage(message);
								} else if (number < mLimit)
								{
									Message message = myHandler.obtainMessage();
									message.what =2;//有数据已显示完成
									message.setData(totals);
									myHandler.sendMessage(message);
								}
								
								
							} 
							else{
								Message message = myHandler.obtainMessage();
								message.what =2;//有数据已显示完成
								message.setData(totals);
								myHandler.sendMessage(message);
							}
						}
						else if("FAIL".equalsIgnoreCase(commissionBean.getCode()))
						{
							Message message = myHandler.obtainMessage();
							message.what =3;//token验证失败
							myHandler.sendMessage(message);
						}else if("NULL".equalsIgnoreCase(commissionBean.getCode()))
						{
							Message message = myHandler.obtainMessage();
							message.what =2;//有数据已显示完成
							message.setData(totals);
							myHandler.sendMessage(message);
						}else {
							Message message = myHandler.obtainMessage();
							message.what =0;//无数据显示
							myHandler.sendMessage(message);
						}

                    } catch (Exception e) {
                    e.printStackTrace();
                    Message message = myHandler.obtainMessage();
					message.what =0;//无数据显示
					myHandler.sendMessage(message);
                }
                
                
            }
                
        };
        
        // The thread was just created, so it is always started.
        if(!myThread.isAlive()){
	            myThread.start();
        } 
    }

    /**
     * The load threads hand their rows over here, so mCommissionList changes only on the handler's
     * thread, ahead of the message that notifies the adapter (a ListView laid out between a
     * change of its rows and that notice throws).
     */
    private void postRows(final boolean clear, final List<HashMap<String, Object>> rows) {
        // Clearing and adding happen in one runnable on the handler's thread, so onRefresh's clear
        // and its rows, posted as two runnables, run in that order before its message; a null rows
        // argument only clears.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                if (clear) {
                    mCommissionList.clear();
                }
                if (rows != null) {
                    mCommissionList.addAll(rows);
                }
            }
        });
    }
    
}
