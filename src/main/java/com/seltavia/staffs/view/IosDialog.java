/*
 * Shows a bottom sheet of named items built with ActionSheetDialog's shared helpers; the dialog
 * exists from construction, so show may come before setSheetItems fills it. Rows are rebuilt on
 * the main thread, and tapping one dismisses the sheet and reports its id and name.
 */
package com.seltavia.staffs.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.seltavia.staffs.R;
import com.seltavia.staffs.bean.SheetItemBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的列表选择框（如开户银行）。可以先 show，选项稍后由工作线程送来。
 * 点击一项后关闭，并以该项的 id 和名称回调。
 */
public class IosDialog {

	private Context context;
	private Dialog dialog;
	private LinearLayout mItems;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public IosDialog(Context context) {
		this.context = context;
		View view = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
		mItems = (LinearLayout) view.findViewById(R.id.view_sheet_items);
		dialog = ActionSheetDialog.createSheet(context, view);
	}

	public void show() {
		dialog.show();
	}

	/** 可在任意线程调用，界面改动交给主线程 */
	@SuppressWarnings("deprecation")
	public void setSheetItems(List<SheetItemBean> items, final OnSheetMyItemClickListner listener) {
		// The list is copied on the calling thread so later changes by the caller don't reach the
		// posted rebuild.
		final List<SheetItemBean> copy = new ArrayList<SheetItemBean>(items);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Removing old rows first means each call replaces the items instead of appending.
				mItems.removeAllViews();
				int color = context.getResources().getColor(R.color.view_sheet_blue);
				for (final SheetItemBean bean : copy) {
					ActionSheetDialog.addItem(mItems, bean.getName(), color)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									if (listener != null) {
										listener.onClickItem(bean.getId(), bean.getName());
									}
								}
							});
				}
			}
		});
	}
}
