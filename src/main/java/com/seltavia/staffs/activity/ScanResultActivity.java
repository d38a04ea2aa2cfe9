/*
 * Takes a scanned production-order number from the launching intent, posts it with the saved uid
 * and token to the find-workorder endpoint on a worker thread, and shows the result in a dialog.
 * Worker threads never touch views: they send a what code, and sometimes a Bundle, to myHandler,
 * which dismisses mProgressDialog and builds the dialog on the main thread. After a SUCCESS lookup
 * the user may confirm, which calls addProcess to post to add-process and report back through the
 * same handler. Every dialog button except that confirm one finishes the activity.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.bean.ScanBean;
import com.seltavia.staffs.util.HttpUtils;
import com.seltavia.staffs.view.AlertDialog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 扫描结果
 */
@SuppressLint("CommitPrefEdits")
public class ScanResultActivity extends Activity{

	private ImageButton mBtnHeaderLeft;
	private TextView mTxtHeaderName;
	private Button mBtnRight;

	private OrderFragment0 fragment0 = new OrderFragment0();
	private OrderFragment2 fragment2 = new OrderFragment2();
	
	public String mNumber;
	public String mToken;
	public String mUid;

	public ProgressDialog mProgressDialog;
	private SharedPreferences mSharedPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_result);
		AppManager.getInstance().addActivity(this);

		mBtnHeaderLeft = (ImageButton) findViewById(R.id.header_btn_back);
		mBtnHeaderLeft.setVisibility(View.GONE);

		mTxtHeaderName = (TextView) findViewById(R.id.header_text_name);
		mTxtHeaderName.setText("扫描结果");

		mBtnRight = (Button) findViewById(R.id.header_btn_right);
		mBtnRight.setVisibility(View.GONE);

		// A missing uid or token falls back to "0", and that value is sent to the server as-is.
		mSharedPreferences = this.getSharedPreferences("Config",MODE_PRIVATE);
		mUid = mSharedPreferences.getString("uid", "0");
		mToken = mSharedPreferences.getString("token", "0");
		
		// The launching intent must carry extras with a non-null "number", because both are
		// dereferenced with no check.
		Bundle b = this.getIntent().getExtras();
		mNumber = b.getString("number");
		System.out.println("扫描返回值============="+mNumber);
		
		// A blank or whitespace-only number, such as "  ", only shows a toast. No request is made,
		// no progress dialog appears and the activity stays open.
		if("".equals(mNumber.trim())){//判断扫描返回结果
			Toast.makeText(getApplicationContext(), "请输入生产单号",Toast.LENGTH_LONG).show();
		}else{//码单正确
			// The progress dialog is assigned before the thread starts, so whichever handler case
			// runs later can dismiss it.
			mProgressDialog = ProgressDialog.show(ScanResultActivity.this, "", "正在查找工序...");
			new Thread() {
				public void run() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("token", mToken);
					params.put("uid", mUid);
					params.put("number", mNumber);
					String returnValue;
					try {
						// The post blocks, which is why it runs on this thread. Any exception from
						// the request or from parsing, including calling getCode on a null bean,
						// falls to the catch and becomes what 0.
						returnValue = HttpUtils.post(AppManager.getOldApi()+ "/find-workorder", params);
						System.out.println("扫描返回值============="+ returnValue);
						Gson gson = new Gson();
						ScanBean bean = gson.fromJson(returnValue,ScanBean.class);
						// Codes are compared case-insensitively. SUCCESS sends what 1 with the
						// process text, its id and the number needed by the add step. BEGUN,
						// NO_PROCESS and any other code all send what 2 carrying only the server's
						// process text.
						if("SUCCESS".equalsIgnoreCase(bean.getCode())){
							Message m = myHandler.obtainMessage();
							m.what = 1;
							Bundle b = new Bundle();
							b.putString("process", bean.getProcess());
							b.putString("processid", bean.getProcessid());
							b.putString("number", mNumber);
							m.setData(b);
							myHandler.sendMessage(m);
						}else if("BEGUN".equalsIgnoreCase(bean.getCode())){
							Message m = myHandler.obtainMessage();
							m.what = 2;
							Bundle b = new Bundle();
							b.putString("process", bean.getProcess());
							m.setData(b);
							myHandler.sendMessage(m);
						}else if("NO_PROCESS".equalsIgnoreCase(bean.getCode())){
							Message m = myHandler.obtainMessage();
							m.what = 2;
							Bundle b = new Bundle();
							b.putString("process", bean.getProcess());
							m.setData(b);
							myHandler.sendMessage(m);
						}else{
							Message m = myHandler.obtainMessage();
							m.what = 2;
							Bundle b = new Bundle();
							b.putString("process", bean.getProcess());
							m.setData(b);
							myHandler.sendMessage(m);
						}
					} catch (Exception e) {
						// A network or parse failure sends what 0 with no data, and the user is
						// asked to rescan.
						Message m = myHandler.obtainMessage();
						m.what = 0;
						myHandler.sendMessage(m);
						e.printStackTrace();
					}
				}
			}.start();
		}
		
	}
	
	/**Handler消息处理*/
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		// The handler is a field created while the activity is constructed on the main thread, so
		// it processes messages there and can show dialogs.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mProgressDialog.dismiss();
				new AlertDialog(ScanResultActivity.this).builder().setMsg("请重新扫描")
						.setNegativeButton("确定", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						}).show();
				break;
			case 1:
				mProgressDialog.dismiss();
				// The bundle is held in a final local so the confirm listener can read number and
				// processid later, when the user taps.
				final Bundle b1 = msg.getData();
				new AlertDialog(ScanResultActivity.this).builder().setTitle("添加工序").setMsg(
						b1.getString("process")).setPositiveButton("确认添加",new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Confirming does not finish the activity. addProcess shows a new
								// progress dialog, and its outcome arrives here as what 3, 4 or 5.
								addProcess(b1.getString("number"),b1.getString("processid"));
							}
				}).setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}).show();
				break;
			case 2:
				mProgressDialog.dismiss();
				final Bundle b2 = msg.getData();
				new AlertDialog(ScanResultActivity.this).builder().setMsg(
						b2.getString("process"))
						.setNegativeButton("确定", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						}).show();
				break;
			// Result of addProcess when the server answers SUCCESS.
			case 3:
				mProgressDialog.dismiss();
				new AlertDialog(ScanResultActivity.this).builder().setMsg(
				"添加成功").setNegativeButton("确定", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						}).show();
				break;
			// Codes 4 (a reply other than SUCCESS) and 5 (an exception) show the same retry text,
			// yet the button still closes the activity.
			case 4:
				mProgressDialog.dismiss();
				new AlertDialog(ScanResultActivity.this).builder().setMsg(
				"添加失败，请重试").setNegativeButton("确定", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						}).show();
				break;
			case 5:
				mProgressDialog.dismiss();
				new AlertDialog(ScanResultActivity.this).builder().setMsg(
				"添加失败，请重试").setNegativeButton("确定", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						}).show();
				break;
			}
		}
	};
	
	/**添加工序*/
	public void addProcess(final String number,final String processid) {
		mProgressDialog = ProgressDialog.show(ScanResultActivity.this, "", "正在添加工序...");
		new Thread() {
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", mToken);
				params.put("uid", mUid);
				params.put("number", number);
				params.put("processid", processid);
				String returnValue;
				try {
					returnValue = HttpUtils.post(AppManager.getOldApi()+ "/add-process", params);
					System.out.println("添加返回值============="+ returnValue);
					Gson gson = new Gson();
					ScanBean bean = gson.fromJson(returnValue,ScanBean.class);
					if("SUCCESS".equalsIgnoreCase(bean.getCode())){
						Message m = myHandler.obtainMessage();
						m.what = 3;
						myHandler.sendMessage(m);
					}else{
						Message m = myHandler.obtainMessage();
						m.what = 4;
						myHandler.sendMessage(m);
					}
				} catch (Exception e) {
					Message m = myHandler.obtainMessage();
					m.what = 5;
					myHandler.sendMessage(m);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	// 获得焦点
	@Override
	public void onResume() {
		super.onResume();
	}
	// 失去焦点
	@Override
	public void onPause() {
		super.onPause();
	}	
	
}
