/*
 * Scales each loaded bitmap to a target view's width while keeping its aspect ratio, and uses the
 * screen width before the view is laid out. key combines that width with the caller's type, so
 * Picasso caches results for different widths separately.
 */
package com.seltavia.staffs.picasso;

import android.graphics.Bitmap;
import android.view.View;

import com.squareup.picasso.Transformation;

/**
 * Picasso 图片变换：按给定视图的宽度等比缩放图片（视图还没有宽度时用屏幕宽度）。
 */
public class PicassoTransformation implements Transformation {

	private View mTarget;
	private int mType; // 调用方给的类型，只用来区分缓存

	public PicassoTransformation(View target, int type) {
		mTarget = target;
		mType = type;
	}

	private int targetWidth() {
		int width = mTarget.getWidth();
		return width > 0 ? width : mTarget.getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		int width = targetWidth();
		// A source width of zero returns early, which also keeps the division below from dividing
		// by zero.
		if (source.getWidth() == width || source.getWidth() == 0) {
			return source;
		}
		// The height keeps the aspect ratio and is computed in long to avoid int overflow. For
		// example, an 800x600 source at width 400 gives 600*400/800 = 300. Math.max keeps the
		// height at no less than 1 pixel.
		int height = Math.max(1, (int) ((long) source.getHeight() * width / source.getWidth()));
		Bitmap result = Bitmap.createScaledBitmap(source, width, height, true);
		// Picasso 要求：返回新图时回收原图
		if (result != source) {
			source.recycle();
		}
		return result;
	}

	@Override
	public String key() {
		return "PicassoTransformation:" + targetWidth() + ":" + mType;
	}
}
