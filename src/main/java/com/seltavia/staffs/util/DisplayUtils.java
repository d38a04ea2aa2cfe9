/*
 * Converts dp to whole pixels by screen density.
 */
package com.seltavia.staffs.util;

import android.content.Context;

/**
 * 尺寸单位换算
 */
public class DisplayUtils {

	/** dp 转为 px */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds, e.g. 7 dp at density 1.5 is 10.5, giving 11.
		return (int) (dpValue * scale + 0.5f);
	}
}
