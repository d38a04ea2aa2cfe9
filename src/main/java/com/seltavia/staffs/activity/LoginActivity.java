/*
 * Runs the login screen. It pre-fills the phone from the "Config" preferences and saves the
 * remember-password and auto-login checkboxes there as "1" or "0". A tap on login checks that both
 * fields are non-empty, shows a progress dialog, and posts phone and password to the "login"
 * endpoint on a background thread. On SUCCESS it commits uid, name, token, phone and avatar, the
 * keys the profile fragment later reads. Each outcome becomes a numbered message for myHandler,
 * which dismisses the dialog and then either shows a toast or opens MainActivity. Two back presses
 * within two seconds exit the app.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.bean.LoginBean;
import com.seltavia.staffs.util.HttpUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/** 登录页面 */
@SuppressLint({ "NewApi", "CommitPrefEdits" })
@SuppressWarnings("unused")
public class LoginActivity extends Activity {

	private EditText mEdtPhone; // 手机号
	private EditText mEdtPassword; // 密码
	private TextView mTxtHeaderName; // 头部名称
	private Button mBtnRight; // 右边隐藏按钮
	private ImageButton mBtnHeaderLeft; // 返回按钮
	private ImageButton mBtnClearAccount; // 清除帐号
	private Button mBtnLogin; // 登录按钮
	private ImageButton mBtnShowPwd; // 显示密码
	// Created afresh on each login tap and dismissed by every message case; it is null until the
	// first tap, which onKeyDown checks.
	public ProgressDialog mProgressDialog; // 进度加载
	private SharedPreferences mSharedPreferences;

	public String mUid;
	public String mPhone;
	public String mAutoLogin;
	public String mRemPwd;

	// 记录上次按返回键的时间，用于再按一次退出
	private long mExitTime;

	// 定义是否显示密码
	boolean showPwdFlag = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		AppManager.getInstance().addActivity(this);

		// 头标题
		mBtnHeaderLeft = (ImageButton) findViewById(R.id.header_btn_back);
		mBtnHeaderLeft.setVisibility(View.GONE);
		mTxtHeaderName = (TextView) findViewById(R.id.header_text_name);
		mTxtHeaderName.setText("登录");
		mBtnRight = (Button) findViewById(R.id.header_btn_right);
		mBtnRight.setVisibility(View.GONE);

		/* 账号清空事件 */
		mBtnClearAccount = (ImageButton) findViewById(R.id.img_btn_clear_account);
		mBtnClearAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 清除账号数据
				mEdtPhone = (EditText) findViewById(R.id.edt_phone);
				// Clears only the phone field; the password is left as typed.
				mEdtPhone.setText("");
			}
		});

		/* 显示密码可见事件 */
		mBtnShowPwd = (ImageButton) findViewById(R.id.img_btn_show_pwd);
		mBtnShowPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEdtPassword = (EditText) findViewById(R.id.edt_password);
				// showPwdFlag tracks the current state, so each tap switches between plain and
				// masked text and swaps the icon to match.
				if (showPwdFlag == false) {
					// 设置标记为true
					showPwdFlag = true;
					mBtnShowPwd.setImageDrawable(getResources().getDrawable(R.drawable.xianshi, null));
					// 设置EditText的密码为可见的
					mEdtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					// 光标显示位置
					mEdtPassword.setSelection(mEdtPassword.getText().toString().length());
				} else {
					// 设置标记为false
					showPwdFlag = false;
					// 图标变换
					mBtnShowPwd.setImageDrawable(getResources().getDrawable(R.drawable.yincang, null));
					// 设置EditText的密码为隐藏的
					mEdtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
					// 光标显示位置
					mEdtPassword.setSelection(mEdtPassword.getText().toString().length());
				}
			}
		});

		// 记住密码复选框绑定点击事件
		CheckBox cbRemPwd = (CheckBox) findViewById(R.id.rempwd);
		cbRemPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// The listeners read mSharedPreferences, which is assigned later in onCreate,
					// so it must be set before any check change fires.
					mSharedPreferences.edit().putString("rempwd", "1").apply();
				} else {
					mSharedPreferences.edit().putString("rempwd", "0").apply();
				}
			}
		});

		// 自动登录复选框绑定点击事件
		CheckBox cbAutoLogin = (CheckBox) findViewById(R.id.autologin);
		cbAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mSharedPreferences.edit().putString("autologin", "1").apply();
				} else {
					mSharedPreferences.edit().putString("autologin", "0").apply();
				}
			}
		});

		// 初始化SharedPreferences
		mSharedPreferences = getSharedPreferences("Config", Context.MODE_PRIVATE);
		// 读取是否登陆过
		mUid = mSharedPreferences.getString("uid", "0");
		// These hold "1" or "0" as the checkbox listeners write them, and default to "0" when
		// never set.
		mAutoLogin = mSharedPreferences.getString("autologin", "0");
		mRemPwd = mSharedPreferences.getString("rempwd", "0");
		mPhone = mSharedPreferences.getString("phone", "");
		// 初始化账户
		mEdtPhone = (EditText) findViewById(R.id.edt_phone);
		mEdtPhone.setText(mPhone);

		// 初始化密码
		mEdtPassword = (EditText) findViewById(R.id.edt_password);

		// 初始化登录按钮，并绑定登录事件
		mBtnLogin = (Button) findViewById(R.id.btn_login);
		mBtnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 判断帐号不为空
				if (!"".equalsIgnoreCase(mEdtPhone.getText().toString().trim())) {
					// 判断密码不为空
					if (!"".equalsIgnoreCase(mEdtPassword.getText().toString().trim())) {
						// 通过隐藏键盘
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

						// The dialog is shown before the thread starts, and every reply path,
						// including the exception path, sends a message whose handler case
						// dismisses it.
						mProgressDialog = ProgressDialog.show(LoginActivity.this, "", "正在登录...");
						new Thread() {
							public void run() {
								// 获取参数
								Map<String, String> map = new HashMap<String, String>();
								// The values are trimmed the same way as in the emptiness checks
								// above, so surrounding spaces are never sent.
								map.put("phone", mEdtPhone.getText().toString().trim());
								map.put("pwd", mEdtPassword.getText().toString().trim());
								try {
									String path = AppManager.getApi() + "login";
									String result = HttpUtils.post(path, map);

									LoginBean user = new Gson().fromJson(result, LoginBean.class);

									// Codes are compared case-insensitively and mapped to
									// messages: SUCCESS 1, LOCKED 5, PWD_INCORRECT 2,
									// USER_NOT_EXIST 3, anything else 0.
									if ("SUCCESS".equalsIgnoreCase(user.getCode())) {
										// 登录成功
										Log.d("Login", "login succ");
										SharedPreferences.Editor editor = mSharedPreferences.edit();
										editor.putString("uid", user.getId());
										editor.putString("name", user.getName());
										editor.putString("token", user.getToken());
										editor.putString("phone", user.getPhone());
										editor.putString("avatar", user.getAvatar());
										// commit writes synchronously, so the new token and uid
										// are on disk before message 1 opens MainActivity.
										editor.commit();
										Message msgSucc = myHandler.obtainMessage();
										msgSucc.what = 1;
										myHandler.sendMessage(msgSucc);
									} else if ("LOCKED".equalsIgnoreCase(user.getCode())) {
										// 账号被锁定
										Message msgFail = myHandler.obtainMessage();
										msgFail.what = 5;
										myHandler.sendMessage(msgFail);
									} else if ("PWD_INCORRECT".equalsIgnoreCase(user.getCode())) {
										// 密码错误
										Message msgFail = myHandler.obtainMessage();
										msgFail.what = 2;
										myHandler.sendMessage(msgFail);
									} else if ("USER_NOT_EXIST".equalsIgnoreCase(user.getCode())) {
										// 用户不存在
										Message msgFail = myHandler.obtainMessage();
										msgFail.what = 3;
										myHandler.sendMessage(msgFail);
									} else {
										// 登录失败
										Message msgFail = myHandler.obtainMessage();
										// Any unlisted code ends here, including a null code,
										// since equalsIgnoreCase(null) is false.
										msgFail.what = 0;
										myHandler.sendMessage(msgFail);
									}
								} catch (Exception e) {
									// 服务器异常
									Message msgFail = myHandler.obtainMessage();
									// Any exception thrown by the post, the parse or the code
									// lookup becomes message 4, the network-failure toast.
									msgFail.what = 4;
									myHandler.sendMessage(msgFail);
									e.printStackTrace();
								}
							}
						}.start();
					} else {
						Toast.makeText(getApplicationContext(), "请输入登录密码", Toast.LENGTH_LONG).show();
						mEdtPassword.requestFocus();
					}
				} else {
					Toast.makeText(getApplicationContext(), "请输入登录帐号", Toast.LENGTH_LONG).show();
					mEdtPhone.requestFocus();
				}
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, where the dialog and toasts may be touched; an unknown what
			// value does nothing.
			switch (msg.what) {
			case 0:
				// 登录失败，没有数据
				mProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "系统错误", Toast.LENGTH_LONG).show();
				break;
			case 1:
				// 登录成功
				mProgressDialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				// Finishing removes the login screen, so pressing back from MainActivity does not
				// return to it.
				finish();
				break;
			case 2:
				// 密码错误
				mProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "密码有误", Toast.LENGTH_LONG).show();
				break;
			case 3:
				// 用户不存在
				mProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "用户不存在", Toast.LENGTH_LONG).show();
				break;
			case 4:
				// 服务器错误
				mProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "登录失败，请检查网络或重试", Toast.LENGTH_LONG).show();
				break;
			case 5:
				// 账号被锁定
				mProgressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "帐号已被锁定", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	// These overrides only call the superclass.
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 监听按返回键程序退出事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Example: mExitTime starts at 0, so the first press always shows the toast and
			// records time t; a press at t+1500 gives 1500 ≤ 2000 and exits, while a press at
			// t+2500 shows the toast again.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				// Dismisses any dialog left from a login that is still running.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				AppManager.getInstance().exit();
			}
			// Returning true consumes the back key, so the default handling never finishes this
			// activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
