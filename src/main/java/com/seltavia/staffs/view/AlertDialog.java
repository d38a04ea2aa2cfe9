/*
 * Builds a centred dialog from an inflated layout: builder finds the title, message, container and
 * button views and creates the window, then each setter fills one part and makes it visible before
 * show displays it. builder must be called first; parts never set keep the visibility the layout
 * gives them.
 */
package com.seltavia.staffs.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltavia.staffs.R;

/**
 * 居中的提示框：标题、内容、自定义视图和两个按钮，未设置的部分不显示。
 * 按钮先执行自己的监听，再关闭提示框。
 */
public class AlertDialog {

	private Context context;
	private Dialog dialog;
	private TextView mTitle;
	private TextView mMsg;
	private LinearLayout mContainer;
	private Button mPositive;
	private Button mNegative;

	public AlertDialog(Context context) {
		this.context = context;
	}

	public AlertDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_alertdialog, null);
		mTitle = (TextView) view.findViewById(R.id.view_alert_title);
		mMsg = (TextView) view.findViewById(R.id.view_alert_msg);
		mContainer = (LinearLayout) view.findViewById(R.id.view_alert_container);
		mPositive = (Button) view.findViewById(R.id.view_alert_positive);
		mNegative = (Button) view.findViewById(R.id.view_alert_negative);

		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		// At a screen 1080 px wide the window is 918 px, the cast truncating any fraction.
		Window window = dialog.getWindow();
		// The transparent background drops the default dialog frame so only the layout's own
		// drawing shows.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// 宽度为屏幕的 85%
		window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.85),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		return this;
	}

	public AlertDialog setTitle(String title) {
		mTitle.setText(title);
		mTitle.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog setMsg(String msg) {
		mMsg.setText(msg);
		mMsg.setVisibility(View.VISIBLE);
		return this;
	}

	/** 把视图放进内容区 */
	public AlertDialog setView(View view) {
		// Each call appends another view, so calling it twice shows both.
		mContainer.addView(view);
		mContainer.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
		setButton(mPositive, text, listener);
		return this;
	}

	public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
		setButton(mNegative, text, listener);
		return this;
	}

	private void setButton(Button button, String text, final View.OnClickListener listener) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		// A new click listener replaces any earlier one, so setting a button twice keeps only the
		// last listener and text.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				// The dialog closes after the caller's listener runs, including when the listener
				// is null.
				dialog.dismiss();
			}
		});
	}

	public void show() {
		dialog.show();
	}
}
