/*
 * Downloads one attachment to the app's external Downloads directory on a background thread and
 * lets the user open it with another app. onCreate reads the extras dlurl, dlname, dlext and dlid.
 * A SharedPreferences file maps each dlid to the saved path, so a later visit with the same dlid
 * skips the network while that file still exists. The worker thread reports failure, percent
 * progress and completion to myHandler with what codes 0, 1 and 2, and the handler updates the
 * status text on the main thread.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavia.staffs.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * 附件下载：下载到应用外部存储的Download目录，同一附件(dlid)已下载过则直接使用
 */
@SuppressLint("NewApi")
public class DownloadActivity extends Activity {

	private ImageButton		mBtnHeaderLeft;
	private TextView		mTxtHeaderName;
	private Button			mBtnRight;
	private TextView		mTxtState;
	private Button			mBtnOpen;

	/**
	 * These are taken from the launching intent. mName becomes the file name on disk and mExt
	 * selects the MIME type when the file is opened.
	 */
	private String mUrl, mName, mExt, mId;
	/**
	 * Only showDone sets this field.
	 */
	private File mFile;
	private SharedPreferences mSharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		mBtnHeaderLeft = (ImageButton) findViewById(R.id.header_btn_back);
		mBtnHeaderLeft.setImageDrawable(getResources().getDrawable(R.drawable.fanhui, null));
		mBtnHeaderLeft.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				DownloadActivity.this.finish();
			}
		});
		mTxtHeaderName = (TextView) findViewById(R.id.header_text_name);
		mTxtHeaderName.setText("附件下载");
		mBtnRight      = (Button) findViewById(R.id.header_btn_right);
		mBtnRight.setVisibility(View.GONE);

		mTxtState = (TextView) findViewById(R.id.tv_download_state);
		mBtnOpen  = (Button) findViewById(R.id.btn_download_open);
		// The button stays disabled until showDone sets mFile, so openFile never runs while mFile
		// is unset.
		mBtnOpen.setEnabled(false);
		mBtnOpen.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				openFile();
			}
		});

		// All four keys are read as Strings, and any missing key yields null.
		Bundle b = getIntent().getExtras();
		mUrl  = b.getString("dlurl");
		mName = b.getString("dlname");
		mExt  = b.getString("dlext");
		mId   = b.getString("dlid");

		// 记录每个附件(dlid)下载后的路径
		mSharedPreferences = getSharedPreferences("Download", MODE_PRIVATE);
		String path = mSharedPreferences.getString(mId, null);
		// The saved path is reused only while a regular file still exists there. A deleted file
		// falls through to a fresh download that writes the same name again.
		if (path != null && new File(path).isFile()) {
			showDone(new File(path));
		} else {
			download();
		}
	}

	private void download() {
		mTxtState.setText("下载中 0%");
		// The target path depends only on dlname, so two attachments with the same name are
		// written to the same file.
		final File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), mName);
		new Thread() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					// The network I/O runs on this worker thread, and results reach the views only
					// through myHandler.
					conn = (HttpURLConnection) new URL(mUrl).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// Any status other than 200 is turned into an exception, so it takes the same
					// failure path as a network error.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new Exception("HTTP " + conn.getResponseCode());
					}
					// getContentLength gives -1 when the length is unknown. Both counters are
					// long, so done * 100 is computed without int overflow on large files.
					long total = conn.getContentLength();
					long done = 0;
					int percent = 0;
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
							done += n;
							// 长度未知时不报进度
							if (total > 0 && done * 100 / total != percent) {
								// A message is posted only when the whole percent changes, so at
								// most 100 are sent. For example, total 200000 and done 8192 give
								// 819200 / 200000 = 4.
								percent = (int) (done * 100 / total);
								myHandler.obtainMessage(1, percent, 0).sendToTarget();
							}
						}
					} finally {
						out.close();
						in.close();
					}
					// The path is saved with commit, synchronously on this thread, before
					// completion is posted. The cache entry therefore already exists when the UI
					// shows success.
					mSharedPreferences.edit().putString(mId, file.getAbsolutePath()).commit();
					myHandler.obtainMessage(2, file).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					// 不留下不完整的文件
					file.delete();
					myHandler.obtainMessage(0).sendToTarget();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

	/**Handler消息处理：0 失败，1 进度，2 完成*/
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		// The Handler was created without a looper while the activity was being constructed on the
		// main thread, so this method runs there. Unknown what codes are ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					mTxtState.setText("下载失败");
					break;
				case 1:
					mTxtState.setText("下载中 " + msg.arg1 + "%");
					break;
				case 2:
					showDone((File) msg.obj);
					break;
			}
		}
	};

	private void showDone(File file) {
		mFile = file;
		mTxtState.setText("下载完成：" + file.getAbsolutePath());
		mBtnOpen.setEnabled(true);
	}

	private void openFile() {
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mExt.toLowerCase(Locale.ROOT));
		if (type == null) {
			type = "*/*";
		}
		// The authority must belong to a FileProvider whose configured paths cover this directory,
		// otherwise getUriForFile throws IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile(this, "com.seltavia.staffs.fileprovider", mFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, type);
		// This grants the receiving app read access to this one content URI only.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有可以打开该文件的应用", Toast.LENGTH_LONG).show();
		}
	}
}
