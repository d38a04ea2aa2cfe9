package com.seltavia.staffs.view;

/**
 * 列表选择框（IosDialog）的点击回调：which 为选项的 id，text 为其名称。
 */
public interface OnSheetMyItemClickListner {
	void onClickItem(int which, String text);
}
