/*
 * A horizontal row pairing a grey name label with a darker value label, filled from a pipe spec by
 * setValues.
 */
package com.seltavia.staffs.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltavia.staffs.bean.PipeBean;

/**
 * 管材规格的一行：名称和数值。
 */
public class PipeSpesView extends LinearLayout {

	private TextView mName;
	private TextView mValue;

	public PipeSpesView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		// Padding values here are raw pixels, not dp: 6 above and below, and 20 between name and
		// value.
		setPadding(0, 6, 0, 6);
		mName = new TextView(context);
		mName.setTextColor(Color.rgb(136, 136, 136));
		mName.setPadding(0, 0, 20, 0);
		addView(mName);
		mValue = new TextView(context);
		mValue.setTextColor(Color.rgb(51, 51, 51));
		addView(mValue);
	}

	public void setValues(PipeBean.PipeSpes spes) {
		mName.setText(spes.getName());
		mValue.setText(spes.getValue());
	}
}
