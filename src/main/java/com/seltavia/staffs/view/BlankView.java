/*
 * Fills its whole drawing area with light grey (238, 238, 238) and draws nothing else.
 */
package com.seltavia.staffs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

/**
 * 没有图片时的空白占位：浅灰色底。
 */
public class BlankView extends View {

	public BlankView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(238, 238, 238));
	}
}
