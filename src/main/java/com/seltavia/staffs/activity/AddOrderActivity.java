/*
 * Lets the user type a production order number and forwards it, as the "number" extra, to
 * ScanResultActivity. The header back button finishes this screen and the right header button is
 * hidden. This screen is not finished after forwarding, so going back from the result page returns
 * here.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.seltavia.staffs.R;

/**
 * 新建工单：手动输入生产单号，交给扫描结果页查找工序
 */
@SuppressLint("NewApi")
public class AddOrderActivity extends Activity {

	private ImageButton		mBtnHeaderLeft;
	private TextView		mTxtHeaderName;
	private Button			mBtnRight;
	private EditText		mEdtNumber;
	private Button			mBtnSure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_order);

		mBtnHeaderLeft = (ImageButton) findViewById(R.id.header_btn_back);
		// The two-argument getDrawable exists only from API 21, and the class-level NewApi
		// suppression hides the lint warning for this call.
		mBtnHeaderLeft.setImageDrawable(getResources().getDrawable(R.drawable.fanhui, null));
		mBtnHeaderLeft.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				AddOrderActivity.this.finish();
			}
		});
		mTxtHeaderName = (TextView) findViewById(R.id.header_text_name);
		mTxtHeaderName.setText("新建工单");
		mBtnRight      = (Button) findViewById(R.id.header_btn_right);
		mBtnRight.setVisibility(View.GONE);

		mEdtNumber = (EditText) findViewById(R.id.edt_add_order_number);
		mBtnSure   = (Button) findViewById(R.id.btn_add_order);
		mBtnSure.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// 空单号由扫描结果页提示
				Intent intent = new Intent();
				intent.setClass(AddOrderActivity.this, ScanResultActivity.class);
				// The text is sent untrimmed, exactly as typed, so surrounding spaces reach the
				// result page.
				intent.putExtra("number", mEdtNumber.getText().toString());
				startActivity(intent);
			}
		});
	}
}
