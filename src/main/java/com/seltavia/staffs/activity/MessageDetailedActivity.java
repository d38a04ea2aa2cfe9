/*
 * Shows a message-notification screen with a header whose back button finishes the activity and
 * whose right button is hidden. It prints the JPush message extra from the starting intent to
 * standard output without placing it on screen.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.seltavia.staffs.R;

@SuppressLint("NewApi")
public class MessageDetailedActivity extends Activity {

	private ImageButton		mBtnHeaderLeft;
	private TextView		mTxtHeaderName;
	private Button			mBtnRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detailed);

		mBtnHeaderLeft = (ImageButton) findViewById(R.id.header_btn_back);
		mBtnHeaderLeft.setImageDrawable(getResources().getDrawable(R.drawable.fanhui, null));
		mBtnHeaderLeft.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
			    MessageDetailedActivity.this.finish();
            }
        });
		mTxtHeaderName = (TextView) findViewById(R.id.header_text_name);
		mTxtHeaderName.setText("消息通知");		
		mBtnRight      = (Button) findViewById(R.id.header_btn_right);
		mBtnRight.setVisibility(View.GONE);

        Bundle bundle = this.getIntent().getExtras();
        // getExtras is used without a null check, so this screen expects to be started with
        // extras.
        System.out.println("===msg="+bundle.getString(JPushInterface.EXTRA_MESSAGE));
	}
}
