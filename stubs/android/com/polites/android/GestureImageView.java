package com.polites.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Stand-in for the gesture-imageview library (com.polites.android.GestureImageView), which no
 * package registry serves. Only what the app calls: an ImageView that shows its picture fitted
 * and centred, and zooms it by pinch (ScaleGestureDetector) through its image matrix, never
 * below the scale given to setMinScale(float).
 */
public class GestureImageView extends ImageView {

	private static final float MAX_SCALE = 5f;

	private ScaleGestureDetector mDetector;
	private float mScale = 1f;
	private float mMinScale = 1f;

	public GestureImageView(Context context) {
		super(context);
		init(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setScaleType(ScaleType.MATRIX);
		mDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				setScale(mScale * detector.getScaleFactor());
				return true;
			}
		});
	}

	/** Smallest zoom, relative to the fitted picture. */
	public void setMinScale(float min) {
		mMinScale = min;
		setScale(mScale);
	}

	private void setScale(float scale) {
		mScale = Math.max(mMinScale, Math.min(MAX_SCALE, scale));
		updateMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	/** Fits the picture into the view, applies the zoom and centres it. */
	private void updateMatrix() {
		Drawable d = getDrawable();
		int vw = getWidth();
		int vh = getHeight();
		if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		float s = Math.min((float) vw / dw, (float) vh / dh) * mScale;
		Matrix m = new Matrix();
		m.setScale(s, s);
		m.postTranslate((vw - dw * s) / 2f, (vh - dh * s) / 2f);
		setImageMatrix(m);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mDetector.onTouchEvent(event);
		return true;
	}
}
