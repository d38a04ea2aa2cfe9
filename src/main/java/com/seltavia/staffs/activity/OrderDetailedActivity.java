/*
 * Shows one production work order with its processes and the feedback on one process, and lets the
 * user post new feedback. onCreate starts three worker threads that post to the old API and report
 * back to myHandler by message code: 1 or 4 for the details, 2 or 3 for the process list, 5 or 6
 * for the feedback list. The worker threads never touch views; list rows go through postRows, and
 * the screen changes only in handleMessage on the main thread. Submitting feedback sends 7 or 8,
 * and 7 reloads the feedback list. The launching intent must carry extras holding workorderid,
 * status and id.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.adapter.ProcessAdapter;
import com.seltavia.staffs.adapter.ProcessFeedbackAdapter;
import com.seltavia.staffs.bean.CodeBean;
import com.seltavia.staffs.bean.OrderDetailedBean;
import com.seltavia.staffs.bean.PipeBean;
import com.seltavia.staffs.bean.ProcessBean;
import com.seltavia.staffs.bean.ProcessFeedbackBean;
import com.seltavia.staffs.bean.UnilateralBean;
import com.seltavia.staffs.picasso.PicassoTransformation;
import com.seltavia.staffs.util.DateUtils;
import com.seltavia.staffs.util.DisplayUtils;
import com.seltavia.staffs.util.HttpUtils;
import com.seltavia.staffs.view.BlankView;
import com.seltavia.staffs.view.PipeSpesView;
import com.seltavia.staffs.view.UnilateralView;
import com.google.gson.Gson;
import com.polites.android.GestureImageView;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The NewApi suppression covers the whole class, including calls such as getDrawable(id, theme),
 * which exist only from API 21.
 */
@SuppressLint("NewApi")
public class OrderDetailedActivity extends Activity {
	
	/**
	 * Created when feedback is submitted and dismissed in handleMessage on message 7 or 8; it
	 * stays null until the first submission.
	 */
	public ProgressDialog mProgressDialog;
	
	// 工序适配器
	private ProcessAdapter mProcessAdapter;
	/**
	 * Filled with a worker thread's rows (postRows) and shown by mProcessAdapter after message 2.
	 */
	public LinkedList<HashMap<String, Object>> mProcessList = new LinkedList<>();
	private ListView mListView; 
	
	// 反馈适配器
	private ProcessFeedbackAdapter mProcessFeedbackAdapter;
	/**
	 * Rows for the feedback list; postRows clears it before each load, so reloading after a
	 * submission does not repeat old rows.
	 */
	public LinkedList<HashMap<String, Object>> mProcessFeedbackList = new LinkedList<>();
	private ListView mListViewFeedback;
	private EditText mEdtFeedback;
	private Button mBtnRight;
	private ImageButton mBtnHeaderLeft;
	private TextView mTxtHeaderName;

	private SharedPreferences mSharedPreferences;
	/**
	 * Filled here in onCreate, then written again by the submit thread from the same preferences
	 * before each post.
	 */
	public String mToken;
	public String mUid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detailed);

		// 将当前Activity推入栈中   
        AppManager.getInstance().addActivity(this);
              
        // 获取token
        mSharedPreferences = getSharedPreferences("Config", MODE_PRIVATE);
        // A missing key gives an empty string, which is still sent as a request parameter.
        mToken = mSharedPreferences.getString("token", "");
        mUid = mSharedPreferences.getString("uid", ""); 
		
		// 返回按钮
		mBtnHeaderLeft = (ImageButton) findViewById(R.id.header_btn_back);
		mBtnHeaderLeft.setImageDrawable(getResources().getDrawable(R.drawable.fanhui, null));
		mBtnHeaderLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
				
		mTxtHeaderName = (TextView) findViewById(R.id.header_text_name);
		mTxtHeaderName.setText("生产单详情");
		mBtnRight = (Button) findViewById(R.id.header_btn_right);
		mBtnRight.setVisibility(View.GONE);
		mTxtName = (TextView) findViewById(R.id.tv_order_gd);		
		mTxtNumber = (TextView) findViewById(R.id.tv_order_number);
		mTxtCreatetime = (TextView) findViewById(R.id.tv_order_cdsj);
		mTxtUrgent = (TextView) findViewById(R.id.tv_order_jj);
		mTxtdemand = (TextView) findViewById(R.id.tv_order_bz);
		mTxtRemark = (TextView) findViewById(R.id.tv_order_remark);
		mTxtDeliveryTime = (TextView) findViewById(R.id.tv_delivery_time);
		mTxtStyle = (TextView) findViewById(R.id.tv_style);
		mTxtSpec = (TextView) findViewById(R.id.tv_spec);
		mTxtRequirement = (TextView) findViewById(R.id.tv_requirement);
		mPipe = findViewById(R.id.tv_pipe);
		mPipeStyle = findViewById(R.id.pipeStyle);
		mPipeName = findViewById(R.id.pipeName);
		mPipeSpec = findViewById(R.id.pipeSpec);
		mUnilateral = findViewById(R.id.unilateral);
		mTvPicTxt = (TextView) findViewById(R.id.tv_pic_txt);
		mPicArea = findViewById(R.id.picArea);
		mOrderfj = findViewById(R.id.rl_orderfj);
		

		// Each call only starts a thread and returns at once, so the three results can arrive in
		// any order. Request failures are handled inside each thread, so this catch sees only
		// exceptions from reading the extras or starting a thread.
		try {
			// 请求工单详情
			workorderDetailed();
			// 请求工序列表
			workorderProcess();
			// 请求工序反馈列表
			workorderProcessFeedback();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 工序适配器
		mProcessAdapter = new ProcessAdapter(this, mProcessList);
		// 获取控件
		mListView = (ListView) findViewById(R.id.lv_process);
		// Binding the adapters after the loads start still works: the handler runs on this main
		// thread, so it handles their messages only after onCreate has returned.
		mListView.setAdapter(mProcessAdapter);
		mListView.setDividerHeight(10);
		// 解决列表往上滑会出现黑色背景
		mListView.setCacheColorHint(0);
		
		// 反馈适配器
		mProcessFeedbackAdapter = new ProcessFeedbackAdapter(this, mProcessFeedbackList);
		// 获取控件
		mListViewFeedback = (ListView) findViewById(R.id.lv_process_feedback);
		mListViewFeedback.setAdapter(mProcessFeedbackAdapter);
		mListViewFeedback.setDividerHeight(0);
		// 解决列表往上滑会出现黑色背景
		mListViewFeedback.setCacheColorHint(0);
		
		// getExtras must not be null here or in the three load methods, since each reads strings
		// from it without a check.
		Bundle bundle = this.getIntent().getExtras();
		// Read after the load threads start; only the attachment download buttons use it, and
		// message 1 builds them after onCreate.
		workorderid = bundle.getString("workorderid");
	
		String status =bundle.getString("status");
					
		LinearLayout feedback = (LinearLayout) findViewById(R.id.ll_feedback);
		
		// Only status "3" hides the feedback panel; any other value, including a missing one
		// (null), shows it.
		if("3".equals(status)) {
			feedback.setVisibility(View.GONE);
		}else {
			feedback.setVisibility(View.VISIBLE);
		}
		
		mEdtFeedback = (EditText) findViewById(R.id.edt_feedback);
				
		// 提交反馈，按钮监听事件
		Button btnFeedback = (Button) findViewById(R.id.btn_feedback);
		btnFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 验证反馈内容是否填写
				if ("".equalsIgnoreCase(mEdtFeedback.getText().toString().trim())) {
					// Reached when the text is empty after trimming, so input made only of spaces
					// is refused too.
					Toast.makeText(OrderDetailedActivity.this, "请输入反馈内容", Toast.LENGTH_LONG).show();
					mEdtFeedback.requestFocus();
				} else {
					// The dialog is dismissed only by messages 7 and 8. An exception in the
					// request sends 8.
					mProgressDialog = ProgressDialog.show(OrderDetailedActivity.this, "", "正在提交...");
					new Thread() {
						@Override
						public void run() {
							// 获取token
					        mSharedPreferences = getSharedPreferences("Config", MODE_PRIVATE);
					        // Re-read on every submission, so a token saved after onCreate is the
					        // one sent.
					        mToken = mSharedPreferences.getString("token", "");
					        mUid = mSharedPreferences.getString("uid", ""); 
							Map params = new HashMap<>();
							params.put("token", mToken);
							params.put("uid", mUid);
							params.put("feedback", mEdtFeedback.getText().toString().trim());
							// The same "id" extra is the process whose feedback list is loaded, so
							// the posted feedback belongs to the list that message 7 reloads.
							params.put("processid", bundle.getString("id"));
							try {
								String result = HttpUtils.post(AppManager.getOldApi()+"/add-process-feedback", params);
								System.out.println("提交工序反馈返回值=============" + result);
								Gson gson = new Gson();
								CodeBean codeBean = gson.fromJson(result, CodeBean.class);
								// Only a code equal to SUCCESS in any letter case counts as
								// success; the server's msg travels in the bundle, but cases 7 and
								// 8 show fixed texts.
								if ("SUCCESS".equalsIgnoreCase(codeBean.getCode())) {
									// 分发消息给UI线程
									Message msg = myHandler.obtainMessage();
									msg.what = 7;
									Bundle bundle = new Bundle();
									bundle.putString("msg", codeBean.getMsg());
									msg.setData(bundle);
									myHandler.sendMessage(msg);
								} else {
									// 分发消息给UI线程
									Message msg = myHandler.obtainMessage();
									msg.what = 8;
									Bundle bundle = new Bundle();
									bundle.putString("msg", codeBean.getMsg());
									msg.setData(bundle);
									myHandler.sendMessage(msg);
								}
							} catch (Exception e) {
								e.printStackTrace();
								// 分发消息给UI线程
								Message msg = myHandler.obtainMessage();
								// This failure message carries no bundle, and case 8 reads none.
								msg.what = 8;
								myHandler.sendMessage(msg);
							}
						}
					}.start();
				}
			}

		});

	}
	
	/**
	 * Used with the attachment index to build each download's dlid.
	 */
	String workorderid;
	
	// 请求工单详情
	private void workorderDetailed() throws Exception {
		Bundle bundle = this.getIntent().getExtras();
		// Java的网络请求是耗时操作
		// 需要新开一个线程来完成网络请求
		new Thread() {
			@Override
			public void run() {
				// 获取token
		        mSharedPreferences = getSharedPreferences("Config", MODE_PRIVATE);
		        String mToken = mSharedPreferences.getString("token", "");
		        String mUid = mSharedPreferences.getString("uid", "");
				Map params = new HashMap<>();
				params.put("token", mToken);
				params.put("uid", mUid);
				params.put("workorderid", bundle.getString("workorderid"));
				try {
					// HttpUtils.post blocks until the response arrives, which is why it runs on
					// this worker thread.
					String result = HttpUtils.post(AppManager.getOldApi()+"/workorder-detailed", params);
					System.out.println("工单详细返回值=============" + result);
					Gson gson = new Gson();
					
					JSONObject mResultJson = new JSONObject(new JSONTokener(result));
					// JSONObject.get throws when the key is absent, which reaches the catch and
					// sends message 4. A boolean unilateral value is removed so Gson leaves that
					// field null instead of failing to read a boolean as a list.
					if(mResultJson.get("unilateral") instanceof Boolean) {
						mResultJson.remove("unilateral");
					}
					// 将JSON字符串转成工单详情对象
					OrderDetailedBean orderDetailedBean = gson.fromJson(mResultJson.toString(), OrderDetailedBean.class);

					// A response with any other code sends no message, so the detail fields stay
					// as the layout left them.
					if ("SUCCESS".equalsIgnoreCase(orderDetailedBean.getCode())) {
						// 分发消息给UI线程
						Message msg = myHandler.obtainMessage();
						msg.what = 1;
						Bundle bundle = new Bundle();
						// The bean crosses to the main thread as a Serializable in the message's
						// bundle.
						bundle.putSerializable("orderDetailed", orderDetailedBean);
						msg.setData(bundle);
						myHandler.sendMessage(msg);
					} 

				} catch (Exception e) {
					e.printStackTrace();
					// 分发消息给UI线程
					Message msg = myHandler.obtainMessage();
					msg.what = 4;
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	// 请求工序列表
	private void workorderProcess() throws Exception {
		Bundle bundle = this.getIntent().getExtras();
		// Java的网络请求是耗时操作
		// 需要新开一个线程来完成网络请求
		new Thread() {
			@Override
			public void run() {
				// 获取token
		        mSharedPreferences = getSharedPreferences("Config", MODE_PRIVATE);
		        String mToken = mSharedPreferences.getString("token", "");
		        String mUid = mSharedPreferences.getString("uid", "");
				Map params = new HashMap<>();
				params.put("token", mToken);
				params.put("uid", mUid);
				// Only page 1 with a limit of 50 is requested, so at most that many processes are
				// shown.
				params.put("page", "1");
				params.put("limit", "50");
				params.put("workorderid", bundle.getString("workorderid"));
				try {
					String result = HttpUtils.post(AppManager.getOldApi()+"/process-list", params);
					System.out.println("工序返回值=============" + result);
					Gson gson = new Gson();
					// 将JSON字符串转成工序列表对象
					ProcessBean processBean = gson.fromJson(result, ProcessBean.class);

					if ("SUCCESS".equalsIgnoreCase(processBean.getCode())) {
						// Each process bean is copied into a map whose keys match the bean's
						// getter names.
						int processBeanSize = processBean.getData().size();
						List<HashMap<String, Object>> rows = new LinkedList<>();
						for (int i = 0; i < processBeanSize; i++) {
							HashMap<String, Object> processMap = new HashMap<>();
							processMap.put("id", processBean.getData().get(i).getId());
							processMap.put("process", processBean.getData().get(i).getProcess());
							processMap.put("status", processBean.getData().get(i).getStatus());
							processMap.put("deadline", processBean.getData().get(i).getDeadline());
							processMap.put("name", processBean.getData().get(i).getName());
							processMap.put("completiontime", processBean.getData().get(i).getCompletiontime());
							processMap.put("starttime", processBean.getData().get(i).getStarttime());
							processMap.put("overdue", processBean.getData().get(i).getOverdue());
							processMap.put("employeeid", processBean.getData().get(i).getEmployeeid());
							processMap.put("commission", processBean.getData().get(i).getCommission());
							rows.add(processMap);
						}
						// clear is false because this list is loaded only from onCreate. The
						// Runnable is queued before message 2 on the same looper, so the rows
						// exist when the adapter is notified.
						postRows(mProcessList, false, rows);

						// 分发消息给UI线程
						Message msg = myHandler.obtainMessage();
						msg.what = 2;
						myHandler.sendMessage(msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
					// 分发消息给UI线程
					Message msg = myHandler.obtainMessage();
					// Messages 3 and 4 reach the default branch of handleMessage, so a failed load
					// leaves its section as it was.
					msg.what = 3;
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	// 请求工序反馈列表
	private void workorderProcessFeedback() throws Exception {
		Bundle bundle = this.getIntent().getExtras();
		// Java的网络请求是耗时操作
		// 需要新开一个线程来完成网络请求
		new Thread() {
			@Override
			public void run() {
				// 获取token
		        mSharedPreferences = getSharedPreferences("Config", MODE_PRIVATE);
		        String mToken = mSharedPreferences.getString("token", "");
		        String mUid = mSharedPreferences.getString("uid", "");
				Map params = new HashMap<>();
				params.put("token", mToken);
				params.put("uid", mUid);
				params.put("page", "1");
				params.put("limit", "50");
				// The key is spelled workoderprocessid exactly as written; its value is the "id"
				// extra.
				params.put("workoderprocessid", bundle.getString("id"));
				try {
					String result = HttpUtils.post(AppManager.getOldApi()+"/process-feedback-list", params);
					System.out.println("工序反馈列表返回值=============" + result);
					Gson gson = new Gson();
					// 将JSON字符串转成工序反馈列表对象
					ProcessFeedbackBean processFeedbackBean = gson.fromJson(result, ProcessFeedbackBean.class);

					if ("SUCCESS".equalsIgnoreCase(processFeedbackBean.getCode())) {
						int processBeanSize = processFeedbackBean.getData().size();
						List<HashMap<String, Object>> rows = new LinkedList<>();
						for (int i = 0; i < processBeanSize; i++) {
							HashMap<String, Object> processFeedbackMap = new HashMap<>();
							processFeedbackMap.put("id", processFeedbackBean.getData().get(i).getId());
							processFeedbackMap.put("feedback", processFeedbackBean.getData().get(i).getFeedback());
							processFeedbackMap.put("feedbacktime", processFeedbackBean.getData().get(i).getFeedbacktime());
							processFeedbackMap.put("reply", processFeedbackBean.getData().get(i).getReply());
							processFeedbackMap.put("replytime", processFeedbackBean.getData().get(i).getReplytime());
							rows.add(processFeedbackMap);
						}
						// clear is true because this load runs again after each successful
						// submission (message 7).
						postRows(mProcessFeedbackList, true, rows);

						// 分发消息给UI线程
						Message msg = myHandler.obtainMessage();
						msg.what = 5;
						myHandler.sendMessage(msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
					// 分发消息给UI线程
					Message msg = myHandler.obtainMessage();
					// Case 6 refreshes the list the same way as 5, so after a failure the list
					// shows whatever rows it already held.
					msg.what = 6;
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Bound in onCreate and filled only by message 1.
	 */
	TextView mTxtName;
	TextView mTxtNumber;
	TextView mTxtCreatetime;
	TextView mTxtUrgent;
	TextView mTxtdemand;
	TextView mTxtRemark;
	TextView mTxtDeliveryTime;
	TextView mTxtStyle;
	TextView mTxtSpec;
	TextView mTxtRequirement;
	TextView mPipeStyle;
	TextView mPipeName;
	LinearLayout mPipeSpec;
	LinearLayout mUnilateral;
	LinearLayout mPipe;

	// 图片说明
	TextView mTvPicTxt;
	// 显示图片所在布局
	LinearLayout mPicArea;
	// 附件
	RelativeLayout mOrderfj;
	
	/**
	 * The Handler is created while the activity is constructed on the main thread, so it is bound
	 * to the main looper; that is how worker threads reach views and lists through it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
	        
            switch (msg.what) {
            // Views are only appended here, never removed, which relies on the details being
            // loaded once, from onCreate.
            case 1: {
                // 获取消息中的工单详情
                OrderDetailedBean orderDetailedBean = (OrderDetailedBean) msg.getData().getSerializable("orderDetailed");
                // 显示工单详情
                mTxtName.setText(orderDetailedBean.getName());
                mTxtNumber.setText(orderDetailedBean.getNumber());
                mTxtCreatetime.setText(orderDetailedBean.getCreatetime());
                
                // Only the string "1" shows "是"; any other value, including null, shows "否".
                if ("1".equals(orderDetailedBean.getUrgent())) {
                    mTxtUrgent.setText("是");
                } else {
                    mTxtUrgent.setText("否");
                }
                LinearLayout fj = findViewById(R.id.ll_order_fj);
                String attachment = orderDetailedBean.getAttachment();
                // attachment is a comma-separated list of file names. For example,
                // "a.jpg,b.pdf,c.zip" gives one picture and two file buttons.
                if(!"".equals(attachment)){
                	
                	String[] arr = attachment.split(",");
                    int intAttachmentArrNumber = arr.length;

                    int intFileAttachmentNumber = 0;
                    int intPicAttachmentNumber = 0;
    				System.out.println("====附件数量："+intAttachmentArrNumber);
                    // 展示附件
                    for (int i = 0; i < intAttachmentArrNumber; i++) {
                        // Copied into a final local because the click listeners built below run
                        // later and need this entry's index, while i keeps changing.
                        final int index = i;
                        // 判断是什么格式的图片
                        if ("GIF".equals(getExtensionName(arr[i])) ||
                            "gif".equals(getExtensionName(arr[i])) ||
                            "jpg".equals(getExtensionName(arr[i])) ||
                            "png".equals(getExtensionName(arr[i])) ||
                            "JPG".equals(getExtensionName(arr[i])) ||
                            "PNG".equals(getExtensionName(arr[i]))) {
                            // Counts pictures; only all-lower and all-upper spellings of gif, jpg
                            // and png reach here, so "photo.Jpg" is treated as a file.
                            intPicAttachmentNumber = intPicAttachmentNumber + 1;
                            LinearLayout.LayoutParams pictureParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
                            //图片，用于显示
                            ImageView pictureImageView = new ImageView(OrderDetailedActivity.this);
                            //设置图片控件的属性，布局参数
                            pictureImageView.setLayoutParams(pictureParams);
                            pictureImageView.setOnClickListener(new View.OnClickListener(){
                            	@Override
                                public void onClick(View view) {  
                            		
                            		// A tap reopens the picture in a full-screen dialog holding a
                            		// GestureImageView that can be zoomed out to half size.
                            		final Dialog dialog = new Dialog(OrderDetailedActivity.this, R.style.DialogFullScreen);
                            		
                            		LinearLayout.LayoutParams pictureParams = new LinearLayout.LayoutParams(
                            				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    	        
                    	            //图片，用于显示
                    	            GestureImageView imageView = new GestureImageView(OrderDetailedActivity.this);
                    	           
                    	            imageView.setMinScale((float) 0.5);
                    	            //设置图片控件的属性，布局参数
                    	            imageView.setLayoutParams(pictureParams);
                    	            // Loads the same URL as the thumbnail: the image attachment
                    	            // base, then "attachment/", then the file name.
                    	            Picasso.get().load(AppManager.getImageAttUrl() + "attachment/" + arr[index])
                    	                    .transform(new PicassoTransformation(mPicArea, 1)).into(imageView);
                    	            
                            		dialog.addContentView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                            		// 全屏显示
                            		@SuppressWarnings("deprecation")
                    				Display default_display = getWindowManager().getDefaultDisplay();
                                    // The dialog window is sized to the display's width and height
                                    // so the picture fills the screen.
                                    WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                                    attributes.width = default_display.getWidth();
                                    attributes.height = default_display.getHeight();
                                    dialog.getWindow().setAttributes(attributes);
                    				// 显示对话框
                    				dialog.show();
                            	}
                            });
                            // Views are added in loop order before their images load, so the
                            // picture area keeps the attachment order however the loads finish.
                            mPicArea.addView(pictureImageView);
                            // 显示图片
                            Picasso.get()
                                    .load(AppManager.getImageAttUrl() + "attachment/" + arr[i])
                                    .transform(new PicassoTransformation(mPicArea, 1)).into(pictureImageView);

                        } else {

                            // Every extension that is not a picture lands here and is counted as a
                            // file.
                            intFileAttachmentNumber = intFileAttachmentNumber + 1;
                            // 图片按钮
                            ImageButton fjImageButton = new ImageButton(OrderDetailedActivity.this);
        
                            fjImageButton.setBackgroundColor(Color.TRANSPARENT);
        
                            // A file whose extension is in none of these three groups gets a
                            // button with no image, only its transparent background.
                            if ("PDF".equals(getExtensionName(arr[i])) ||
                                    "pdf".equals(getExtensionName(arr[i])) ||
                                    "doc".equals(getExtensionName(arr[i])) ||
                                    "docx".equals(getExtensionName(arr[i])) ||
                                    "DOC".equals(getExtensionName(arr[i])) ||
                                    "DOCX".equals(getExtensionName(arr[i]))) {
        
                                //图片展示
                                fjImageButton.setImageDrawable(getResources().getDrawable(R.drawable.wor, null));
                            } else if ("rar".equals(getExtensionName(arr[i])) ||
                                    "zip".equals(getExtensionName(arr[i])) ||
                                    "RAR".equals(getExtensionName(arr[i])) ||
                                    "ZIP".equals(getExtensionName(arr[i]))) {
        
                                //图片展示
                                fjImageButton.setBackgroundColor(Color.TRANSPARENT);
                                fjImageButton.setImageDrawable(getResources().getDrawable(R.drawable.rar, null));
                            } else if ("xls".equals(getExtensionName(arr[i])) ||
                                    "xlsx".equals(getExtensionName(arr[i])) ||
                                    "XLS".equals(getExtensionName(arr[i])) ||
                                    "XLSX".equals(getExtensionName(arr[i]))) {
        
                                //图片展示
                                fjImageButton.setBackgroundColor(Color.TRANSPARENT);
                                fjImageButton.setImageDrawable(getResources().getDrawable(R.drawable.xls, null));
                            }
        
                            // 图片按钮的布局参数
                            LinearLayout.LayoutParams fjImageButtonParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            // The button is 50 by 30 dp with 5 dp on its right, each converted to
                            // pixels by DisplayUtils.dip2px.
                            fjImageButtonParams.height = DisplayUtils.dip2px(OrderDetailedActivity.this, 30);
                            fjImageButtonParams.width = DisplayUtils.dip2px(OrderDetailedActivity.this, 50);
                            fjImageButtonParams.setMargins(0, 0, DisplayUtils.dip2px(OrderDetailedActivity.this, 5), 0);
                            fjImageButton.setLayoutParams(fjImageButtonParams);
        
                            fjImageButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent dlIntent = new Intent();
                                    // The extras are built at tap time from arr[index], and dlname
                                    // gets a fresh random stem on each tap. For "spec.xlsx" at
                                    // index 2, dlname is the generated number and date plus
                                    // ".xlsx", dlext is "xlsx", and dlid is the work order id
                                    // followed by "-2".
                                    dlIntent.putExtra("dlurl", AppManager.getImageAttUrl() + "attachment/" + arr[index]);
                                    dlIntent.putExtra("dlname", getRandomFileName() + "." + getExtensionName(arr[index]));
                                    dlIntent.putExtra("dlext", getExtensionName(arr[index]));
                                    dlIntent.putExtra("dlid", workorderid + "-" + String.valueOf(index));
                                    dlIntent.setClass(OrderDetailedActivity.this, DownloadActivity.class);
                                    // The activity is started from the base context, not from an
                                    // activity, and starting from such a context requires
                                    // FLAG_ACTIVITY_NEW_TASK.
                                    dlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getBaseContext().startActivity(dlIntent);
                                }
                            });
        
                            fj.addView(fjImageButton);
        
                        }
                    }
                    // 没有文件类型附件
                    if (intFileAttachmentNumber == 0) {
                        // With pictures but no files, the file row shows the "没有附件" label and
                        // rl_orderfj is hidden, the same as when there are no attachments at all.
                        TextView fjTextView = new TextView(OrderDetailedActivity.this);
                        fjTextView.setText("没有附件");
                        fjTextView.setTextColor(Color.rgb(91, 91, 91));
                        fj.addView(fjTextView);
                        mOrderfj.setVisibility(View.GONE);
                    }
                    // 没有图片类型附件时展示空白占位图
                    if (intPicAttachmentNumber == 0) {
                        // With files but no pictures, a BlankView fills the picture area instead.
                        LinearLayout.LayoutParams blankParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        BlankView blankView = new BlankView(OrderDetailedActivity.this);
                        blankView.setLayoutParams(blankParams);
                        mPicArea.addView(blankView);
                    }
                } else {
                    //没有附件提示文字
                    TextView fjTextView = new TextView(OrderDetailedActivity.this);
                    fjTextView.setText("没有附件");
                    fjTextView.setTextColor(Color.rgb(91, 91, 91));
    
                    fj.addView(fjTextView);
                    
                    mOrderfj.setVisibility(View.GONE);
                    
                    //展示无图片时空白占位图
                	LinearLayout.LayoutParams pictureParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                    BlankView pictureImageView = new BlankView(OrderDetailedActivity.this);
                    pictureImageView.setLayoutParams(pictureParams);

                    mPicArea.addView(pictureImageView);
                }
                
                mTxtdemand.setText(orderDetailedBean.getDemand());
                mTxtRemark.setText(orderDetailedBean.getRemark());               
                // The delivery time arrives as a timestamp and is formatted by DateUtils with the
                // pattern yyyy-MM-dd HH:mm.
                mTxtDeliveryTime.setText(DateUtils.timeStamp2Date(orderDetailedBean.getDeliverytime(), "yyyy-MM-dd HH:mm"));
                mTxtStyle.setText(orderDetailedBean.getStyle());
                mTxtSpec.setText(orderDetailedBean.getSpec());
                mTxtRequirement.setText(orderDetailedBean.getRequirement());
                PipeBean pipe = orderDetailedBean.getPipe();
                // A null pipe hides the whole pipe block. Otherwise the name and the style are
                // each hidden when null or only spaces, and the spec area when its list is null or
                // empty.
                if(pipe == null){
                    mPipe.setVisibility(View.GONE);
                }else{
                	Log.i("pipe", "绑定管材信息");
                    if(pipe.getPipeName()==null || pipe.getPipeName().trim().length()==0){
                    	mPipeName.setVisibility(View.GONE);
                    }else{
                    	mPipeName.setText(pipe.getPipeName());
                    }
                    if(pipe.getPipeStyle()==null || pipe.getPipeStyle().trim().length()==0){
                    	mPipeStyle.setVisibility(View.GONE);
                    }else{
                    	mPipeStyle.setText(pipe.getPipeStyle());
                    }
                    if(pipe.getPipeSpesArr()==null || pipe.getPipeSpesArr().size()==0){
                        mPipeSpec.setVisibility(View.GONE);
                    }else{
                    	mPipeSpec.setVisibility(View.VISIBLE);
	                    // One PipeSpesView is added per spec entry, in list order.
	                    for(PipeBean.PipeSpes value : pipe.getPipeSpesArr()){
	                        PipeSpesView pipeSpesView = new PipeSpesView(OrderDetailedActivity.this);
	                        pipeSpesView.setValues(value);
	                        mPipeSpec.addView(pipeSpesView);
	                    }
                    }
                    
                }
                // The list is null when the boolean form was removed before parsing; null and
                // empty both hide the block.
                if((orderDetailedBean.getUnilateral() != null) && (orderDetailedBean.getUnilateral().size()!=0)){
                	mUnilateral.setVisibility(View.VISIBLE);
                    for(UnilateralBean value : orderDetailedBean.getUnilateral()){
                        UnilateralView unilateralView = new UnilateralView(OrderDetailedActivity.this);
                        unilateralView.setValues(value);
                        mUnilateral.addView(unilateralView);
                    }
                }else{
                	mUnilateral.setVisibility(View.GONE);
                }
                break;
            }
            
			case 2:
				// The rows were added by the Runnable that postRows queued ahead of this message.
				mProcessAdapter.notifyDataSetChanged();
				// Sets the list view's height to the full height of all its rows.
				setListViewHeightBasedOnChildren(mListView, mProcessAdapter);
				break;
			case 5:
				mProcessFeedbackAdapter.notifyDataSetChanged();
				setListViewHeightBasedOnChildren(mListViewFeedback, mProcessFeedbackAdapter);
				break;
			case 6:
				mProcessFeedbackAdapter.notifyDataSetChanged();
				setListViewHeightBasedOnChildren(mListViewFeedback, mProcessFeedbackAdapter);
				break;
			// Clears the input and reloads the feedback list; that reload clears the list first,
			// so the new feedback appears once.
			case 7:
				// 取消dialog
				mProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "提交成功", Toast.LENGTH_LONG).show();
				mEdtFeedback.setText("");
				try {
					workorderProcessFeedback();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 8:
				// 取消dialog
				mProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "提交失败", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		}
	}; 

    /**
     * Builds a five-digit random number followed by the current date as yyyyMMdd. The + operators
     * run left to right, so 10000 is added as a number before the date string is appended, keeping
     * the prefix between 10000 and 99999. For example, nextDouble 0.5 gives 45000 + 10000 = 55000,
     * so the name starts with "55000".
     */
    public static String getRandomFileName() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        Date now = new Date();

        // 随机生成五位文件编号，后接日期
        return (int) (new Random().nextDouble() * 90000) + 10000 + simpleDateFormat.format(now);
    }

    /**
     * Returns the text after the last dot, keeping its case: "a.tar.gz" gives "gz" and
     * "report.PDF" gives "PDF". With no dot, or a dot as the last character as in "readme" or
     * "file.", the whole name is returned; null and "" are returned unchanged.
     */
    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    } 
    
	/**
	 * The load threads hand their rows over here, so a list changes only on the handler's thread,
	 * ahead of the message that notifies its adapter (a ListView laid out between a change of its
	 * rows and that notice throws).
	 */
	private void postRows(final List<HashMap<String, Object>> list, final boolean clear,
			final List<HashMap<String, Object>> rows) {
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				if (clear) {
					list.clear();
				}
				// Clearing and adding run in one Runnable, so no message is handled between the
				// two steps.
				list.addAll(rows);
			}
		});
	}

	// 重新测量ListView的高度
	public void setListViewHeightBasedOnChildren(ListView listView, Adapter adapter) {
		Adapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// Each row view is built without a recycled view and measured with 0, 0, which is
			// MeasureSpec UNSPECIFIED, so each row reports its natural height.
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows, so there is one fewer than the row count. For example,
		// three process rows of 100 px with the divider of 10 give 300 + 2 × 10 = 320 px; the
		// feedback list's divider is 0, so its height is just the sum of its rows.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		// The cast requires the parent layout to give the list margin-capable layout params. The
		// margins are 10 raw pixels on each side, not dp.
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
		marginLayoutParams.setMargins(10, 10, 10, 10);
		listView.setLayoutParams(params);
	}
}
