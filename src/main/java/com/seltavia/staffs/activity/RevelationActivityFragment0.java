/*
 * Sends a free-text revelation from the user to the server, from inside a RevelationActivity host.
 * The button listener is wired in onActivityCreated, once the inflated view exists. An empty entry
 * is refused with a toast; otherwise a background thread posts the text with the stored uid and
 * token. The thread relays the outcome to myHandler, which shows the server's message or a
 * fallback message and, on success, calls getTabState(1) on the host.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.bean.CodeBean;
import com.seltavia.staffs.util.HttpUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 提交爆料
 */
public class RevelationActivityFragment0 extends Fragment implements View.OnClickListener {

    private SharedPreferences mSharedPreferences;
    /**
     * Loaded from Config on the request thread each time a submission is sent, not when the
     * fragment is created.
     */
    public String mToken, mUid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_revelation_fragment_0, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Wired here rather than in onCreateView, because getView returns the inflated layout only
        // after onCreateView has returned.
        Button mBtnRevelation = (Button) getView().findViewById(R.id.btn_revelation);
        mBtnRevelation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText mEdtRevelation = (EditText) getView().findViewById(R.id.edt_revelation);
                String strRevelation = mEdtRevelation.getText().toString().trim();
                // Only the trimmed text is checked, so input made only of spaces counts as empty
                // and is not sent.
                if ("".equalsIgnoreCase(strRevelation)) {
                    Toast.makeText(getActivity().getBaseContext(), "请输入报料内容", Toast.LENGTH_LONG).show();
                    mEdtRevelation.requestFocus();
                } else {
                    new Thread() {
                        @Override
                        public void run() {
                            // Preferences are reached through the host activity from the
                            // background thread; absent keys become empty strings that are still
                            // sent.
                            mSharedPreferences = getActivity().getBaseContext().getSharedPreferences("Config", Context.MODE_PRIVATE);
                            mToken = mSharedPreferences.getString("token", "");
                            mUid = mSharedPreferences.getString("uid", "");
                            //解析返回值
                            String httpUrl = AppManager.getOldApi() + "/add-revelation";
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("token", mToken);
                            params.put("uid", mUid);
                            // The text is read from the field again at send time and trimmed the
                            // same way as in the check.
                            params.put("revelation", mEdtRevelation.getText().toString().trim());
                            Message message;
                            Bundle bundle;
                            try {
                                String httpPostState = HttpUtils.post(httpUrl, params);
                                System.out.println("提交爆料返回值=============" + httpPostState);
                                Gson gson = new Gson();
                                CodeBean codeBean = gson.fromJson(httpPostState, CodeBean.class);
                                // SUCCESS in any case leads to message 1; any other code,
                                // including a null one, shows the server's msg as message 0.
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
                                // Any failure in the request or in parsing, including a reply that
                                // parses to no bean, ends with a fixed network message rather than
                                // the server's.
                                e.printStackTrace();
                                message = myHandler.obtainMessage();
                                message.what = 0;
                                bundle = new Bundle();
                                bundle.putString("msg", "提交失败，请检查网络或重试");
                                message.setData(bundle);
                                myHandler.sendMessage(message);
                            }
                        }
                    }.start();
                }
            }
        });
    }

    @SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The answer may come after the user left the screen.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    Bundle bd1 = msg.getData();
                    Toast.makeText(getActivity().getBaseContext(), bd1.getString("msg"), Toast.LENGTH_LONG).show();
                    break;
                case 1:
                    Bundle bd2 = msg.getData();
                    Toast.makeText(getActivity().getBaseContext(), bd2.getString("msg"), Toast.LENGTH_LONG).show();
                    ((RevelationActivity) getActivity()).getTabState(1);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {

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

}
