/*
 * Settings screen whose logout button removes the stored login fields from the "Config"
 * preferences, starts LoginActivity, finishes itself and then calls AppManager's exit.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;

@SuppressLint("NewApi")
public class MoreActivity extends Activity {

	private Button			mBtnLogout;
	private ImageButton		mBtnHeaderLeft;
	private TextView		mTxtHeaderName;
	private Button			mBtnRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);

		mBtnHeaderLeft = (ImageButton) findViewById(R.id.header_btn_back);
		mBtnHeaderLeft.setImageDrawable(getResources().getDrawable(R.drawable.fanhui, null));
		mBtnHeaderLeft.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
			    MoreActivity.this.finish();
            }
        });
		mTxtHeaderName = (TextView) findViewById(R.id.header_text_name);
		mTxtHeaderName.setText("更多设置");		
		mBtnRight      = (Button) findViewById(R.id.header_btn_right);
		mBtnRight.setVisibility(View.GONE);

		mBtnLogout     = (Button) findViewById(R.id.btn_logout);
		mBtnLogout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
				// Removes the token and uid keys that MainActivity reads at startup, plus name,
				// avatar and phone; commit writes synchronously, so the keys are gone before the
				// login screen starts.
				SharedPreferences.Editor editor = MoreActivity.this.getSharedPreferences("Config", MODE_PRIVATE).edit();
				editor.remove("uid");
				editor.remove("name");
				editor.remove("avatar");
				editor.remove("phone");
				editor.remove("token");
				editor.commit();

				// The login screen is started before this activity finishes and before
				// AppManager's exit runs.
				Intent intent = new Intent();
				intent.setClass(MoreActivity.this, LoginActivity.class);
				startActivity(intent);

				// Signout and finish
				MoreActivity.this.finish();

				// 把所有activity清除
				AppManager.getInstance().exit();
            }
        });

	}
}
