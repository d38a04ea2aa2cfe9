/*
 * Shows the splash screen for three seconds while a worker thread checks the stored token against
 * the update-token endpoint. The worker writes mTokenEnable and the delayed runnable reads it, so
 * the jump depends on whether the request has finished within the delay: "1" opens the main
 * screen, anything else opens login.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.bean.UpdateTokenBean;
import com.seltavia.staffs.util.HttpUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 启动
 */
@SuppressLint("CommitPrefEdits")
public class SplashActivity extends Activity {
	
	private static final long SPLASH_DELAY_MILLIS = 3000;
	
	public String mTokenEnable;
	public String mToken;
	public String mUid;
	
	private static SharedPreferences mSharedPreferences;
	
	/** Posts the delayed jump; onDestroy removes it if it has not run yet. */
	private final Handler mHandler = new Handler();
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
	
		new Thread(){
			public void run() {
				// The preferences are read on the worker thread together with the request, so the
				// main thread only sets the layout and schedules the jump.
				mSharedPreferences = SplashActivity.this.getSharedPreferences("Config",
						SplashActivity.this.MODE_PRIVATE);
				mToken = mSharedPreferences.getString("token", "");
				mUid = mSharedPreferences.getString("uid", "");
				
				// 更新最新Token，判断Token是否可用
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", mToken);
				params.put("uid", mUid);
				
				try {
					String returnValue = HttpUtils.post(AppManager.getOldApi()+ "/update-token", params);
					System.out.println("更新token返回值============="+ returnValue);
					Gson gson = new Gson();
					UpdateTokenBean bean = gson.fromJson(returnValue,UpdateTokenBean.class);
					
					// This comparison is case-sensitive, so only an exact "SUCCESS" enables the
					// token. Any other code, or an exception, stores "0".
					if("SUCCESS".equals(bean.getCode())){
						mTokenEnable = "1";
					}else{
						mTokenEnable = "0";
					}
				} catch (Exception e) {
					e.printStackTrace();
					mTokenEnable = "0";
				}
			}
			
		}.start();
		
		/**延迟跳转*/
		mHandler.postDelayed(new Runnable() {
		
			@Override
			public void run() {
				// Any value other than "1" leads to login, including null when the worker has not
				// yet set the field.
				if("1".equalsIgnoreCase(mTokenEnable)){
					goMain();
				}else{
					goLogin();
				}
			}
		}, SPLASH_DELAY_MILLIS);
	}
    
	@Override
	protected void onDestroy() {
		// Back during the delay finishes the splash: the app is not opened after all.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
    
    /**
     * Finishing removes the splash from the back stack, so pressing back on the next screen does
     * not return here.
     */
    private void goLogin(){
    	Intent intent = new Intent(SplashActivity.this,LoginActivity.class);
		this.startActivity(intent);
		this.finish();
    }
    
    private void goMain(){
    	Intent intent = new Intent(SplashActivity.this,MainActivity.class);
		this.startActivity(intent);
		this.finish();
    }
}
