/*
 * Builds a bottom-anchored option sheet: builder inflates the layout and creates the dialog,
 * addSheetItem appends numbered rows, and show displays it. builder must run before any other
 * method, since each uses the dialog or item container it creates. createSheet and addItem are
 * package-level so IosDialog builds the same sheet.
 */
package com.seltavia.staffs.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltavia.staffs.R;

/**
 * 底部弹出的选项框，自带“取消”。点击选项后先关闭，再以选项序号（从 1 开始）回调。
 */
public class ActionSheetDialog {

	/** 选项文字颜色 */
	public enum SheetItemColor {
		/**
		 * Holds a color resource id, resolved to a color when an item is added.
		 */
		Blue(R.color.view_sheet_blue);

		private final int colorRes;

		SheetItemColor(int colorRes) {
			this.colorRes = colorRes;
		}
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private Context context;
	private Dialog dialog;
	private LinearLayout mItems;

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
		mItems = (LinearLayout) view.findViewById(R.id.view_sheet_items);
		dialog = createSheet(context, view);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	@SuppressWarnings("deprecation")
	public ActionSheetDialog addSheetItem(String text, SheetItemColor color,
			final OnSheetItemClickListener listener) {
		// Numbers come from the child count, so the first item added gets 1 and the third gets 3,
		// as long as only addSheetItem adds rows.
		final int which = mItems.getChildCount() + 1;
		TextView item = addItem(mItems, text, context.getResources().getColor(color.colorRes));
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sheet is dismissed before the listener runs; a null listener only closes it.
				dialog.dismiss();
				if (listener != null) {
					listener.onClick(which);
				}
			}
		});
		return this;
	}

	public void show() {
		dialog.show();
	}

	/** 底部全宽、透明底的对话框，“取消”按钮关闭它（IosDialog 共用） */
	static Dialog createSheet(Context context, View view) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		// The layout must contain view_sheet_cancel, otherwise findViewById returns null and this
		// line throws.
		view.findViewById(R.id.view_sheet_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		Window window = dialog.getWindow();
		// A transparent window background removes the default dialog frame so only the layout's
		// own drawing shows; the window then sits at the bottom at full width.
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return dialog;
	}

	/** 加一行选项，行间留 1px 分隔线 */
	static TextView addItem(LinearLayout items, String text, int color) {
		Context context = items.getContext();
		TextView item = new TextView(context);
		item.setText(text);
		item.setTextColor(color);
		item.setTextSize(18);
		item.setGravity(Gravity.CENTER);
		item.setBackgroundResource(R.drawable.view_sheet_item);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				context.getResources().getDimensionPixelSize(R.dimen.view_sheet_item_height));
		// Rows after the first get a 1 px top margin, and what lies behind the rows shows through
		// that gap as the line.
		lp.topMargin = items.getChildCount() > 0 ? 1 : 0;
		items.addView(item, lp);
		return item;
	}
}
