/*
 * Opens the camera while the screen is resumed, shows the preview on a SurfaceView and tries to
 * decode a QR code from each preview frame. The camera and the surface can become ready in either
 * order, so onResume and surfaceCreated each start the preview, but only once the other one
 * exists. The first frame that decodes sends its text to ScanResultActivity as the "number" extra
 * and finishes this screen, and mDone makes any later frames return early. onPause clears the
 * callback and releases the camera.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.seltavia.staffs.R;

import java.io.IOException;

/**
 * 扫一扫：相机预览逐帧识别二维码，读到的生产单号交给扫描结果页
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private ImageButton		mBtnHeaderLeft;
	private TextView		mTxtHeaderName;
	private Button			mBtnRight;

	private SurfaceHolder mHolder;
	/**
	 * setPreviewDisplay needs a surface that has already been created, so this flag records
	 * whether one exists.
	 */
	private boolean mHasSurface = false;
	private Camera mCamera;
	/**
	 * These are read from the camera parameters on each resume and tell the decoder how to lay out
	 * each frame's bytes.
	 */
	private int mPreviewWidth, mPreviewHeight;
	private boolean mDone = false;// 已读到结果
	private QRCodeReader mReader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);

		mBtnHeaderLeft = (ImageButton) findViewById(R.id.header_btn_back);
		mBtnHeaderLeft.setImageDrawable(getResources().getDrawable(R.drawable.fanhui, null));
		mBtnHeaderLeft.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				ScanActivity.this.finish();
			}
		});
		mTxtHeaderName = (TextView) findViewById(R.id.header_text_name);
		mTxtHeaderName.setText("扫一扫");
		mBtnRight      = (Button) findViewById(R.id.header_btn_right);
		mBtnRight.setVisibility(View.GONE);

		mHolder = ((SurfaceView) findViewById(R.id.sv_scan)).getHolder();
		mHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open with no argument returns null when there is no back-facing camera and
			// throws RuntimeException when the camera cannot be connected. Both cases end in the
			// toast below.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (mCamera == null) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_LONG).show();
			// Returning after finish keeps the setup below from running with a null camera.
			finish();
			return;
		}
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		mPreviewWidth = size.width;
		mPreviewHeight = size.height;
		// 竖屏显示预览
		mCamera.setDisplayOrientation(90);
		mCamera.setPreviewCallback(this);
		if (mHasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			// The callback is removed before the camera is stopped and released, so no frame
			// arrives for a released camera. Setting mCamera to null stops surfaceCreated from
			// using it.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			// An IOException is only logged, and the preview is then not started, so no frames
			// arrive.
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared here, because onPause is what releases the camera.
		mHasSurface = false;
	}

	/**
	 * 每帧为NV21格式，亮度平面在前；未识别到二维码则继续等下一帧
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames can keep arriving after the first result until finish takes effect. This check
		// prevents a second launch of the result page.
		if (mDone) {
			return;
		}
		// Only the luminance plane, the first width times height bytes, is read. The whole frame
		// is scanned with no crop, and the last argument means no horizontal flip.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewWidth, mPreviewHeight,
				0, 0, mPreviewWidth, mPreviewHeight, false);
		Result result;
		try {
			// HybridBinarizer turns the luminance into black and white using local thresholds
			// before the QR reader searches the bitmap.
			result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return;
		} finally {
			// reset runs on both paths, so the reader starts fresh for the next frame.
			mReader.reset();
		}
		mDone = true;
		Intent intent = new Intent();
		intent.setClass(ScanActivity.this, ScanResultActivity.class);
		intent.putExtra("number", result.getText());
		startActivity(intent);
		// Finishing removes the scanner from the back stack, so going back from the result page
		// skips it.
		finish();
	}
}
