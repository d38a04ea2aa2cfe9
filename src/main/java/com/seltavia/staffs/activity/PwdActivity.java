/*
 * Lets a logged-in user change their password. The button listener checks the three fields in a
 * fixed order and stops at the first problem, with a toast and focus on that field. If every check
 * passes, a background thread posts the current and new password with the stored uid and token.
 * The thread relays the reply to myHandler, which shows the server's message or a fallback
 * message. On success it also clears the stored login data and opens the login screen.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.bean.CodeBean;
import com.seltavia.staffs.util.HttpUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改密码
 */
@SuppressLint("NewApi")
public class PwdActivity extends Activity {

    private ImageButton mBtnHeaderLeft;
    private Button mBtnRight;
    private TextView mTxtHeaderName;

    private SharedPreferences mSharedPreferences;
    /**
     * Filled from the Config preferences on the request thread just before each request, not in
     * onCreate.
     */
    public String mToken, mUid;

    /**
     * Code 0 only shows the msg, the server's or a failed request's. Code 1 shows the server's msg,
     * then logs the user out and returns to the login screen.
     */
    @SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Bundle bd1 = msg.getData();
                    Toast.makeText(getApplicationContext(), bd1.getString("msg"), Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    Bundle bd2 = msg.getData();
                    Toast.makeText(getApplicationContext(), bd2.getString("msg"), Toast.LENGTH_LONG).show();
                    // 清除登录信息，重新登录
                    SharedPreferences.Editor editor = PwdActivity.this.getSharedPreferences("Config", Context.MODE_PRIVATE).edit();
                    editor.remove("uid");
                    editor.remove("name");
                    editor.remove("avatar");
                    editor.remove("phone");
                    editor.remove("token");
                    editor.commit();
                    Intent intent = new Intent();
                    intent.setClass(PwdActivity.this, LoginActivity.class);
                    startActivity(intent);
                    PwdActivity.this.finish();
                    AppManager.getInstance().exit();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd);

        mBtnHeaderLeft = (ImageButton) findViewById(R.id.header_btn_back);
        mBtnHeaderLeft.setImageDrawable(getResources().getDrawable(R.drawable.fanhui, null));
        mBtnHeaderLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PwdActivity.this.finish();
            }
        });

        mTxtHeaderName = (TextView) findViewById(R.id.header_text_name);
        mTxtHeaderName.setText("修改密码");

        mBtnRight = (Button) findViewById(R.id.header_btn_right);
        mBtnRight.setVisibility(View.GONE);

        //按钮
        Button mBtnEditPwd = (Button) findViewById(R.id.btn_edit_pwd);
        mBtnEditPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Views are looked up on each click; the request thread keeps these references and
                // reads their text again when it builds the parameters.
                final EditText mEdtPwd = (EditText) findViewById(R.id.edt_pwd);
                final EditText mEdtPwd2 = (EditText) findViewById(R.id.edt_pwd2);
                final EditText mEdtPwd3 = (EditText) findViewById(R.id.edt_pwd3);
                String strPassword = mEdtPwd.getText().toString().trim();
                String strNewPassword = mEdtPwd2.getText().toString().trim();
                String strNewPassword2 = mEdtPwd3.getText().toString().trim();

                // Checks run in this order, each stopping the rest: empty current password, empty
                // new password, new password shorter than 6 characters after trimming (five
                // characters such as abc12 fail here), then a confirmation that differs by exact,
                // case-sensitive comparison.
                if ("".equalsIgnoreCase(strPassword)) {
                    Toast.makeText(getApplicationContext(), "请输入当前密码", Toast.LENGTH_LONG).show();
                    mEdtPwd.requestFocus();
                } else if ("".equalsIgnoreCase(strNewPassword)) {
                    Toast.makeText(getApplicationContext(), "请输入新密码", Toast.LENGTH_LONG).show();
                    mEdtPwd2.requestFocus();
                } else if (strNewPassword.length() < 6) {
                    Toast.makeText(getApplicationContext(), "密码长度至少6位", Toast.LENGTH_LONG).show();
                    mEdtPwd2.requestFocus();
                } else if (!strNewPassword2.equals(strNewPassword)) {
                    Toast.makeText(getApplicationContext(), "两次输入的新密码不致", Toast.LENGTH_LONG).show();
                    mEdtPwd3.requestFocus();
                } else {
                    //提交服务端
                    new Thread() {
                        @Override
                        public void run() {
                            // Token and uid default to empty strings when absent, so the request
                            // is still sent and the server's reply decides the outcome.
                            mSharedPreferences = getSharedPreferences("Config", Context.MODE_PRIVATE);
                            mToken = mSharedPreferences.getString("token", "");
                            mUid = mSharedPreferences.getString("uid", "");
                            //解析返回值
                            String httpUrl = AppManager.getOldApi() + "/edit-pwd";
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("token", mToken);
                            params.put("uid", mUid);
                            // Only the current and new password are sent; the confirmation field
                            // is checked locally and is not part of the request.
                            params.put("pwd", mEdtPwd.getText().toString().trim());
                            params.put("newpwd", mEdtPwd2.getText().toString().trim());
                            Message message;
                            Bundle bundle;
                            try {
                                String httpPostState = HttpUtils.post(httpUrl, params);
                                System.out.println("修改密码返回值=============" + httpPostState);
                                Gson gson = new Gson();
                                CodeBean codeBean = gson.fromJson(httpPostState, CodeBean.class);
                                // Only a SUCCESS code, in any case, leads to message 1 and the
                                // logout; every other code shows the server's msg and leaves the
                                // stored login untouched.
                                if ("SUCCESS".equalsIgnoreCase(codeBean.getCode())) {
                                    message = myHandler.obtainMessage();
                                    message.what = 1;
                                    bundle = new Bundle();
                                    bundle.putString("msg", codeBean.getMsg());
                                    message.setData(bundle);
                                    myHandler.sendMessage(message);
                                } else {
                                    message = myHandler.obtainMessage();
                                    message.what = 0;
                                    bundle = new Bundle();
                                    bundle.putString("msg", codeBean.getMsg());
                                    message.setData(bundle);
                                    myHandler.sendMessage(message);
                                }
                            } catch (Exception e) {
                                // Request and parse failures, including a reply that parses to no
                                // bean, show a fixed network message instead of a server one.
                                e.printStackTrace();
                                message = myHandler.obtainMessage();
                                message.what = 0;
                                bundle = new Bundle();
                                bundle.putString("msg", "修改失败，请检查网络或重试");
                                message.setData(bundle);
                                myHandler.sendMessage(message);
                            }
                        }
                    }.start();
                }
            }
        });

    }

}
