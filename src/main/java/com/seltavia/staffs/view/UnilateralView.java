/*
 * A horizontal row pairing a grey name label with a darker value label, filled by setValues from
 * an UnilateralBean.
 */
package com.seltavia.staffs.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltavia.staffs.bean.UnilateralBean;

/**
 * 单边信息的一行：名称和数值。
 */
public class UnilateralView extends LinearLayout {

	private TextView mName;
	private TextView mValue;

	public UnilateralView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		// Padding values are raw pixels, not dp: 6 above and below the row, and 20 after the name
		// label.
		setPadding(0, 6, 0, 6);
		mName = new TextView(context);
		mName.setTextColor(Color.rgb(136, 136, 136));
		mName.setPadding(0, 0, 20, 0);
		addView(mName);
		mValue = new TextView(context);
		mValue.setTextColor(Color.rgb(51, 51, 51));
		addView(mValue);
	}

	public void setValues(UnilateralBean unilateral) {
		mName.setText(unilateral.getName());
		mValue.setText(unilateral.getValue());
	}
}
