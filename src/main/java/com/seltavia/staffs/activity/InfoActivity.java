/*
 * Shows and edits a staff member's profile: name, ID card number, gender, birthday, bank and
 * account number, plus an avatar photo. onCreate wires the widgets and starts two background
 * threads that post the stored token and uid to the server. One thread fetches the profile, which
 * reaches the UI through myHandler as message 1, and the other fetches the bank list, which goes
 * to the bank picker dialog. The edit button checks the input and posts the fields from another
 * thread, and myHandler reports the outcome as message 2, 3 or 4. The avatar path runs through a
 * permission request, the camera or gallery, a crop, a preview and an upload of the cropped file,
 * and onActivityResult links these steps by request code.
 */
package com.seltavia.staffs.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.bean.BankBean;
import com.seltavia.staffs.bean.CodeBean;
import com.seltavia.staffs.bean.InfoBean;
import com.seltavia.staffs.bean.SheetItemBean;
import com.seltavia.staffs.util.DateUtils;
import com.seltavia.staffs.util.HttpUtils;
import com.seltavia.staffs.util.IDCard;
import com.seltavia.staffs.util.PhotoUtils;
import com.seltavia.staffs.util.ToastUtils;
import com.seltavia.staffs.view.ActionSheetDialog;
import com.seltavia.staffs.view.CircleImageView;
import com.seltavia.staffs.view.IosDialog;
import com.seltavia.staffs.view.OnSheetMyItemClickListner;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@SuppressLint({ "NewApi", "SdCardPath" })
public class InfoActivity extends Activity implements View.OnClickListener, OnSheetMyItemClickListner {

	private ImageButton mBtnHeaderLeft;
	private TextView mTxtHeaderName;
	private Button mBtnRight;
	private TextView mTxtBirthday;
	private TextView mTxtBank;
	// Id passed to showDialog and matched in onCreateDialog.
	final int DATE_DIALOG = 1;
	// Date held for the picker: today's date from onCreate, then the value mdateListener stores.
	// mMonth is zero-based, as Calendar.MONTH and DatePicker report it.
	int mYear;
	int mMonth;
	int mDay;
	// Gender code sent on save: "0" for female, "1" for male, set by the radio group listener. It
	// stays empty until a button is checked, either by the user or by the profile fill in
	// myHandler.
	private String mStrGender = "";
	// Bank id sent on save, where "0" means no bank chosen and myHandler shows the choose-bank
	// prompt for it. It is updated from the profile and from onClickItem.
	private String mStrBankId = "0";

	// Each worker thread reads these from the "Config" preferences before its request, and upload
	// uses whatever values they last stored.
	public String mToken;
	public String mUid;

	// Bank picker sheet, whose items are supplied by the bank-list thread.
	private IosDialog iosDialog;
	// One entry per bank record from the server, or a single placeholder with id 0 when the server
	// returns none.
	private ArrayList<SheetItemBean> listSheetItems;

	private SharedPreferences mSharedPreferences;
	/**
	 * FirstFolder
	 */
	public static String FirstFolder = "HPKJ";
	/**
	 * album_path
	 */
	private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + File.separator
			+ FirstFolder + File.separator;
	// Camera output target: a file URI below API 24 and a FileProvider content URI from 24 on. It
	// is used again as the crop source when the camera returns.
	private Uri imageUri;
	// Crop destination, set from fileCropUri before each crop and read back in onActivityResult to
	// get the cropped bitmap.
	private Uri cropImageUri;
	// Crop output size in pixels, used with a 1:1 aspect ratio, so the avatar comes out square.
	private static final int output_X = 480;
	private static final int output_Y = 480;
	// Request codes that onActivityResult uses to tell camera, gallery and crop results apart, so
	// they must stay distinct.
	private static final int CODE_CAMERA_REQUEST = 0xa1;
	private static final int CODE_GALLERY_REQUEST = 0xa0;
	private static final int CODE_RESULT_REQUEST = 0xa2;
	// Permission request codes that onRequestPermissionsResult matches.
	private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 0x03;
	private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 0x04;
	/**
	 * 选择头像相片存储
	 */
	private File fileUri = new File(Environment.getExternalStorageDirectory().getPath() + "/HPKJ/avatar.jpg");
	// Crop output file, which upload sends only if it exists.
	private File fileCropUri = new File(
			Environment.getExternalStorageDirectory().getPath() + "/HPKJ/crop_avatar.jpg");

	// Endpoint that upload posts the avatar file to.
	private String URL = AppManager.getOldApi() + "/up-avatar";
	public CircleImageView mAvatar;

	// android 7.0系统解决拍照的问题
	private String authority = "com.seltavia.staffs.fileprovider";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Replaces the default authority with the manifest meta-data "FILE_PROVIDER" when
			// present. If it is absent, the default stays in place. The authority
			// must match the declared provider, or FileProvider.getUriForFile throws
			// IllegalArgumentException.
			authority = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("FILE_PROVIDER", authority);
		} catch (Exception e) {
			e.printStackTrace();
		}

		setContentView(R.layout.activity_info);
		// Creates the folder that holds the camera and crop files. mkdir creates only this last
		// folder, and its boolean result is not checked.
		File path = new File(ALBUM_PATH);
		if (!path.exists()) {
			path.mkdir();
		}

		mBtnHeaderLeft = (ImageButton) findViewById(R.id.header_btn_back);
		mBtnHeaderLeft.setImageDrawable(getResources().getDrawable(R.drawable.fanhui, null));
		mBtnHeaderLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InfoActivity.this.finish();
			}
		});
		mTxtHeaderName = (TextView) findViewById(R.id.header_text_name);
		mTxtHeaderName.setText("个人资料");
		mBtnRight = (Button) findViewById(R.id.header_btn_right);
		mBtnRight.setVisibility(View.GONE);

		/*
		 * 选择开户银行
		 */
		iosDialog = new IosDialog(this);
		// The bank-list thread fills this list and then passes it to iosDialog with this activity
		// as the listener, so picks arrive in onClickItem.
		listSheetItems = new ArrayList<SheetItemBean>();

		mTxtBank = (TextView) findViewById(R.id.txt_item_bank);
		mTxtBank.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				iosDialog.show();
			}
		});

		/*
		 * 选择生日
		 */
		mTxtBirthday = (TextView) findViewById(R.id.txt_item_birthday);

		mTxtBirthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the date picker that onCreateDialog builds.
				showDialog(DATE_DIALOG);
			}
		});

		//获取系统时间
		final Calendar ca = Calendar.getInstance();
		// Today's date is the picker's start when no birthday is shown.
		mYear = ca.get(Calendar.YEAR);
		mMonth = ca.get(Calendar.MONTH);
		mDay = ca.get(Calendar.DAY_OF_MONTH);

		// 性别选择
		RadioGroup gender = (RadioGroup) findViewById(R.id.radioGroupID);
		gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
                  //单机多选按钮响应时间，根据id进行判断
                  switch (checkedId) {
	                  // Only these two ids change mStrGender; any other id leaves it as it was.
	                  case R.id.femaleGroupID:	
	                	  mStrGender = "0";
	                  break;
	                  
	                  case R.id.maleGroupID:			
	                	  mStrGender = "1";
                  }
			}
		});

		mAvatar = (CircleImageView) findViewById(R.id.img_avatar);
		/**
		 * 上传照片
		 */
		mAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Both sheet items start with a permission check. The camera or gallery opens
				// there, or later in onRequestPermissionsResult once access is granted.
				new ActionSheetDialog(InfoActivity.this).builder().setCancelable(false)
						.setCanceledOnTouchOutside(false).addSheetItem("拍照上传", ActionSheetDialog.SheetItemColor.Blue,
								new ActionSheetDialog.OnSheetItemClickListener() {
									@Override
									public void onClick(int which) {
										autoObtainCameraPermission();
									}
								})
						.addSheetItem("从相册选取", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								autoObtainStoragePermission();
							}
						}).show();
			}

		});

		/*
		 * 获取个人信息
		 */
		new Thread() {

			@Override
			public void run() {

				// Each thread reads token and uid for itself, so none depends on another having
				// run first.
				mSharedPreferences = getSharedPreferences("Config", Activity.MODE_PRIVATE);
				mToken = mSharedPreferences.getString("token", "");
				mUid = mSharedPreferences.getString("uid", "");

				Map<String, String> para = new HashMap<String, String>();
				para.put("token", mToken);
				para.put("uid", mUid);

				try {
					String httpResult = HttpUtils.post(AppManager.getOldApi() + "/info", para);
					System.out.println("个人资料返回值=============" + httpResult);

					InfoBean infoBean = new Gson().fromJson(httpResult, InfoBean.class);
					// A code other than SUCCESS leaves the form unfilled. Network or parse
					// exceptions go to the catch below and are only printed.
					if ("SUCCESS".equalsIgnoreCase(infoBean.getCode())) {

						// The values are copied into a Bundle because views may only be touched on
						// the main thread, where myHandler applies them as what 1.
						Message message = myHandler.obtainMessage();
						message.what = 1;
						Bundle data = new Bundle();
						data.putString("name", infoBean.getName());
						data.putString("idcardno", infoBean.getIdcardno());
						data.putString("process", infoBean.getProcess());
						data.putString("avatar", infoBean.getAvatar());
						data.putString("account", infoBean.getAccount());
						data.putString("entrytime", infoBean.getEntrytime());
						data.putString("gender", infoBean.getGender());
						data.putString("birthday", infoBean.getBirthday());
						data.putString("bank", infoBean.getBank());
						data.putString("bankid", infoBean.getBankid());
						data.putString("banknumber", infoBean.getBanknumber());
						message.setData(data);
						myHandler.sendMessage(message);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		/*
		 * 加载银行列表
		 */
		new Thread() {

			@Override
			public void run() {

				mSharedPreferences = getSharedPreferences("Config", Activity.MODE_PRIVATE);
				mToken = mSharedPreferences.getString("token", "");
				mUid = mSharedPreferences.getString("uid", "");

				Map<String, String> para = new HashMap<String, String>();
				para.put("token", mToken);
				para.put("uid", mUid);

				try {
					String httpResult = HttpUtils.post(AppManager.getOldApi() + "/config-bank", para);
					System.out.println("银行返回值=============" + httpResult);

					BankBean bankBean = new Gson().fromJson(httpResult, BankBean.class);
					if ("SUCCESS".equalsIgnoreCase(bankBean.getCode())) {

						// Each bank record becomes a sheet item with its id parsed to int. A
						// non-numeric id makes parseInt throw, and the catch below handles it
						// before setSheetItems runs.
						int arraySize = bankBean.getData().size();

						if (arraySize > 0) {

							for (int i = 0; i < arraySize; i++) {

								listSheetItems.add(new SheetItemBean(bankBean.getData().get(i).getBank(),
										Integer.parseInt(bankBean.getData().get(i).getId())));
							}
						} else {
							// Placeholder entry with id 0, the same id that stands for no bank
							// elsewhere.
							listSheetItems.add(new SheetItemBean("没有配置银行数据", 0));
						}

						iosDialog.setSheetItems(listSheetItems, InfoActivity.this);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();

		/**
		 * 修改资料
		 */
		Button btnEdit = (Button) findViewById(R.id.btn_edit);
		btnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final EditText preName = (EditText) findViewById(R.id.edt_name);
				final String mStrName = preName.getText().toString().trim();

				EditText preIdCard = (EditText) findViewById(R.id.edt_certificate);
				final String mStrIdcardno = preIdCard.getText().toString().trim();

				EditText preBankNumber = (EditText) findViewById(R.id.edt_bank_number);
				final String mStrBankNumber = preBankNumber.getText().toString().trim();

				final String mStrBirthday = mTxtBirthday.getText().toString().trim();

				// Validation order: an empty name stops the save. An ID number is checked only
				// when one was typed, and an empty one is sent as is without a check.
				if (("").equalsIgnoreCase(mStrName)) {
					Toast.makeText(InfoActivity.this, "请输入姓名", Toast.LENGTH_LONG).show();
					preName.requestFocus();
				} 
				else if (!("").equalsIgnoreCase(mStrIdcardno)) {
					IDCard idcard = new IDCard();
					// Only a number that passes IDCard.verify is posted. Otherwise the field gets
					// focus and no request is made.
					boolean flag = idcard.verify(mStrIdcardno);

					if (flag) {
						/*
						 * 提交服务器保存
						 */
						new Thread() {

							@Override
							public void run() {

								mSharedPreferences = getSharedPreferences("Config", Activity.MODE_PRIVATE);
								mToken = mSharedPreferences.getString("token", "");
								mUid = mSharedPreferences.getString("uid", "");

								Map<String, String> para = new HashMap<String, String>();
								para.put("token", mToken);
								para.put("uid", mUid);
								para.put("bankid", mStrBankId);
								para.put("name", mStrName);
								para.put("gender", mStrGender);
								para.put("birthday", mStrBirthday);
								para.put("banknumber", mStrBankNumber);
								para.put("idcardno", mStrIdcardno);

								try {
									String httpResult = HttpUtils.post(AppManager.getOldApi() + "/edit-info", para);
									System.out.println("修改资料返回值=============" + httpResult);

									CodeBean codeBean = new Gson().fromJson(httpResult, CodeBean.class);
									// Message 2 reports success, 3 a non-SUCCESS code from the
									// server, and 4 any exception, including a parse error.
									if ("SUCCESS".equalsIgnoreCase(codeBean.getCode())) {

										Message message = myHandler.obtainMessage();
										message.what = 2;
										myHandler.sendMessage(message);
									} else {
										Message message = myHandler.obtainMessage();
										message.what = 3;
										myHandler.sendMessage(message);
									}
								} catch (Exception e) {
									e.printStackTrace();

									Message message = myHandler.obtainMessage();
									message.what = 4;
									myHandler.sendMessage(message);
								}
							}
						}.start();
					} else {
						Toast.makeText(InfoActivity.this, "请输入正确的身份证号", Toast.LENGTH_LONG).show();
						preIdCard.requestFocus();
					}
				} else {
					/*
					 * 提交服务器保存
					 */
					new Thread() {

						@Override
						public void run() {

							mSharedPreferences = getSharedPreferences("Config", Activity.MODE_PRIVATE);
							mToken = mSharedPreferences.getString("token", "");
							mUid = mSharedPreferences.getString("uid", "");

							Map<String, String> para = new HashMap<String, String>();
							para.put("token", mToken);
							para.put("uid", mUid);
							para.put("bankid", mStrBankId);
							para.put("name", mStrName);
							para.put("gender", mStrGender);
							para.put("birthday", mStrBirthday);
							para.put("banknumber", mStrBankNumber);
							para.put("idcardno", mStrIdcardno);

							try {
								String httpResult = HttpUtils.post(AppManager.getOldApi() + "/edit-info", para);
								System.out.println("修改资料返回值=============" + httpResult);

								CodeBean codeBean = new Gson().fromJson(httpResult, CodeBean.class);
								if ("SUCCESS".equalsIgnoreCase(codeBean.getCode())) {

									Message message = myHandler.obtainMessage();
									message.what = 2;
									myHandler.sendMessage(message);
								} else {
									Message message = myHandler.obtainMessage();
									message.what = 3;
									myHandler.sendMessage(message);
								}
							} catch (Exception e) {
								e.printStackTrace();

								Message message = myHandler.obtainMessage();
								message.what = 4;
								myHandler.sendMessage(message);
							}
						}
					}.start();
				}

			}
		});
	}

	/*
	 * 由handler填充个人资料并显示提示
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread. The no-argument Handler constructor binds to the looper of
			// the thread that creates it, and the activity, with its field initialisers, is built
			// on the main thread.
			switch (msg.what) {

			/*
			 * 个人资料填充
			 */
			case 1:
				EditText preName = (EditText) findViewById(R.id.edt_name);
				EditText preIdCard = (EditText) findViewById(R.id.edt_certificate);
				EditText preBankNumber = (EditText) findViewById(R.id.edt_bank_number);
				TextView preBank = (TextView) findViewById(R.id.txt_item_bank);
				TextView preProcess = (TextView) findViewById(R.id.tv_gx);
				TextView preAccount = (TextView) findViewById(R.id.tv_zh);
				TextView preEntrytime = (TextView) findViewById(R.id.tv_rz);
				TextView preBirthday = (TextView) findViewById(R.id.txt_item_birthday);

				RadioButton rbMale = (RadioButton) findViewById(R.id.maleGroupID);
				RadioButton rbFemale = (RadioButton) findViewById(R.id.femaleGroupID);

				Bundle bundle = msg.getData();

				// Checking a radio button fires the group listener, so this also sets mStrGender
				// to the server's value. Any other code leaves both buttons as they are.
				if ("1".equals(bundle.getString("gender"))) {
					rbMale.setChecked(true);
				} else if ("0".equals(bundle.getString("gender"))) {
					rbFemale.setChecked(true);
				}

				preName.setText(bundle.getString("name"));
				preIdCard.setText(bundle.getString("idcardno"));
				preBankNumber.setText(bundle.getString("banknumber"));

				// Bank id "0" shows the prompt text instead of a bank name.
				if ("0".equals(bundle.getString("bankid"))) {
					preBank.setText("选择开户银行");
				} else {
					preBank.setText(bundle.getString("bank"));
				}

				preProcess.setText(bundle.getString("process"));


				// 账户第4至7位用*隐藏
				StringBuilder account = new StringBuilder();
				// Masks the 4th to 7th characters (indexes 3 to 6). For example, "abcdefghij"
				// becomes "abc****hij", and an account of three characters or fewer is shown
				// unchanged.
				for (int j = 0; j < bundle.getString("account").length(); j++) {
					char ch = bundle.getString("account").charAt(j);
					if (j >= 3 && j <= 6) {

						account.append('*');
					}
					else {
						account.append(ch);
					}
				}
				// Keeps the server's bank id, so a save without a new pick sends the current bank
				// back.
				mStrBankId = bundle.getString("bankid");
				preAccount.setText(account.toString());

				preEntrytime.setText(bundle.getString("entrytime"));

				// A birthday of "0" shows the prompt. Any other value is passed to DateUtils as a
				// timestamp and formatted as year-month-day.
				if ("0".equals(bundle.getString("birthday"))) {
					preBirthday.setText("选择出生日期");
				} else {
					preBirthday.setText(
							DateUtils.timeStamp2Date(bundle.getString("birthday"), "yyyy-MM-dd"));
				}

				// 启动线程去加载图片并显示
				addTask(AppManager.getOldApi() + "/" + bundle.getString("avatar"));
				break;

			case 2:
				Toast.makeText(InfoActivity.this, "修改成功", Toast.LENGTH_LONG).show();
				break;

			case 3:
				Toast.makeText(InfoActivity.this, "请编辑内容后再提交", Toast.LENGTH_LONG).show();
				break;

			case 4:
				Toast.makeText(InfoActivity.this, "系统错误", Toast.LENGTH_LONG).show();
				break;

			default:
				break;

			}
		}

	};

	/**
	 * 添加图片下载任务
	 * 
	 * @param address
	 *          图片的URL地址
	 */
	public void addTask(final String address) {
		// doInBackground downloads the image off the main thread, and onPostExecute sets it on the
		// main thread. A null bitmap leaves the current image in place.
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				String url = params[0];
				return decodeBitmap(url);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					mAvatar.setImageBitmap(result);
				}
			}
		}.execute(address);
	}

	// 从网络获取Bitmap对象
	private Bitmap decodeBitmap(String path) {
		// Returns null when the stream cannot be read or decoded, since BitmapFactory.decodeStream
		// also returns null for data that is not an image. try-with-resources closes the stream.
		Bitmap bitmap = null;
		URL url = null;
		try {
			url = new URL(path);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try (InputStream in = url.openStream()) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/*
	 * 选择出生日期
	 * 
	 */
	protected Dialog onCreateDialog(int id) {

		// Activity calls this only the first time showDialog is used for an id and reuses that
		// dialog afterwards. The starting date therefore comes from the birthday text as it reads
		// at the first opening.
		switch (id) {

			case DATE_DIALOG :
	
				String birthday = ((TextView) findViewById(R.id.txt_item_birthday)).getText().toString().trim();
				// Any text other than the prompt is treated as a date. DateUtils turns it into a
				// timestamp and back into year, month and day strings.
				if (!"选择出生日期".equals(birthday)) {
					String year = DateUtils.timeStamp2Date(String.valueOf(DateUtils.getStringToDate(birthday)),
							"yyyy");
					String month = DateUtils.timeStamp2Date(String.valueOf(DateUtils.getStringToDate(birthday)),
							"MM");
					String day = DateUtils.timeStamp2Date(String.valueOf(DateUtils.getStringToDate(birthday)),
							"dd");
	
					// DatePickerDialog的月份从0开始
					return new DatePickerDialog(InfoActivity.this, DatePickerDialog.THEME_HOLO_LIGHT, mdateListener,
							Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day));
				} else {
					return new DatePickerDialog(InfoActivity.this, DatePickerDialog.THEME_HOLO_LIGHT, mdateListener, mYear,
							mMonth, mDay);
				}
		}
		
		// Any other id gets no dialog.
		return null;
	}

	private DatePickerDialog.OnDateSetListener mdateListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

			// Stores the picked date; month stays zero-based as DatePicker reports it.
			mYear = year;
			mMonth = month;
			mDay = dayOfMonth;
			display();
		}
	};

	public void display() {

		// Writes the date without zero padding and with a trailing space. For example, year 1990,
		// month 4, day 7 gives "1990-5-7 ", and both the save and onCreateDialog trim it when
		// reading it back.
		mTxtBirthday.setText(new StringBuffer().append(mYear).append("-").append(mMonth + 1).append("-").append(mDay)
				.append(" "));
	}

	// Required by View.OnClickListener; clicks are handled by the listeners set in onCreate.
	@Override
	public void onClick(View v) {

	}

	@Override
	public void onClickItem(int which, String bankname) {
		TextView textView = (TextView) findViewById(R.id.txt_item_bank);
		textView.setText(bankname);
		mStrBankId = String.valueOf(which);
	}

	/**
	 * 上传方法
	 *
	 */
	protected void upload() throws Exception {
		
		System.out.println("开始上传=======");
		// Runs on the thread started by showImages. It sends the cropped file under the form name
		// "upload" together with uid and token.
		File file = this.fileCropUri; 
		if (file.exists()) {
			Map<String, File> files = new HashMap<String, File>();
			files.put("upload", file);
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", mUid);
			params.put("token", mToken);
			
			String result = HttpUtils.postAndUploadFile(URL, params, files);	
			result = HttpUtils.postAndUploadFile(URL, params, files);	
			System.out.println("头像上传结果===========" + result);
		} else {
			System.out.println("=============找求不到要上传的文件");

		}
	}

	// 拍照获取相机权限
	private void autoObtainCameraPermission() {

		// The camera starts only when both camera and storage read access are granted; otherwise
		// both are requested together.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this,
						Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			if (hasSdcard()) {
				// Below API 24 a file URI is used. From 24 on, handing a file URI to another app
				// throws FileUriExposedException, so a FileProvider content URI replaces it.
				imageUri = Uri.fromFile(fileUri);
			//通过FileProvider创建一个content类型的Uri
				 if (Build.VERSION.SDK_INT >= 24) {   
						imageUri = FileProvider.getUriForFile(this, authority, fileUri);
				    } 
				PhotoUtils.takePicture(this, imageUri, CODE_CAMERA_REQUEST);
			} else {
				ToastUtils.showLong(this, "设备没有SD卡！");
			}
		} else {
			// shouldShowRequestPermissionRationale is true after an earlier denial, which the
			// toast points out; the request is made either way.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
				ToastUtils.showLong(this, "您已经拒绝过一次");
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE }, CAMERA_PERMISSIONS_REQUEST_CODE);
		}
	}

	// 检查权限回调
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case CAMERA_PERMISSIONS_REQUEST_CODE:
			// Only the first result, which is the camera permission as requested first, is checked
			// before the camera opens.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				if (hasSdcard()) {
					imageUri = Uri.fromFile(fileUri);

					//通过FileProvider创建一个content类型的Uri
					 if (Build.VERSION.SDK_INT >= 24) {   
							imageUri = FileProvider.getUriForFile(this, authority, fileUri);
					    } 
					PhotoUtils.takePicture(this, imageUri, CODE_CAMERA_REQUEST);
				} else {
					ToastUtils.showLong(this, "设备没有SD卡！");
				}
			} else {
				ToastUtils.showLong(this, "请允许打开相机！！");
			}
			break;
		case STORAGE_PERMISSIONS_REQUEST_CODE:

			// With storage access granted, the gallery opens under CODE_GALLERY_REQUEST.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				PhotoUtils.openPic(this, CODE_GALLERY_REQUEST);
			} else {
				ToastUtils.showLong(this, "请允许打操作SDCard！！");
			}
			break;
		default:
			break;

		}
	}

	// 回调方法
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK are ignored, so cancelling any step ends the chain with
		// nothing changed.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Gallery: PhotoUtils turns the picked URI into a file path, which is wrapped through
			// FileProvider on API 24 and up. The crop activity then receives it with the square
			// output size.
			case CODE_GALLERY_REQUEST:
				if (hasSdcard()) {
					cropImageUri = Uri.fromFile(fileCropUri);
					Uri newUri = Uri.parse(PhotoUtils.getPath(this, data.getData()));
					if (Build.VERSION.SDK_INT >= 24) {
						newUri = FileProvider.getUriForFile(this, authority, new File(newUri.getPath()));
					}
					PhotoUtils.cropImageUri(this, newUri, cropImageUri, 1, 1, output_X, output_Y,
							CODE_RESULT_REQUEST);
				} else {
					ToastUtils.showLong(this, "设备没有SD卡！");
				}
				break;
			case CODE_CAMERA_REQUEST:
				// Camera: the photo written to imageUri is cropped straight away. The storage
				// check already passed before the camera started.
				cropImageUri = Uri.fromFile(fileCropUri);
				PhotoUtils.cropImageUri(this, imageUri, cropImageUri, 1, 1, output_X, output_Y, CODE_RESULT_REQUEST);
				break;
			case CODE_RESULT_REQUEST:
				// Crop result: the bitmap is read from cropImageUri, which the previous step set.
				// A null bitmap skips both the preview and the upload.
				Bitmap bitmap = PhotoUtils.getBitmapFromUri(cropImageUri, this);
				if (bitmap != null) {
					showImages(bitmap);
				}
				break;
			}
		}
	}

	/**
	 * 选择照片时申请STORAGE权限
	 */
	private void autoObtainStoragePermission() {

		// Opens the gallery at once when read access is held; otherwise it requests access, and
		// the gallery opens from the permission callback.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
					STORAGE_PERMISSIONS_REQUEST_CODE);
		} else {
			PhotoUtils.openPic(this, CODE_GALLERY_REQUEST);
		}
	}

	private void showImages(Bitmap bitmap) {
		// The preview is set before uploading, so it stays even if upload throws. The upload is a
		// network call, so it runs on its own thread.
		mAvatar.setImageBitmap(bitmap);
		new Thread() {

			@Override
			public void run() {
				try {
					upload();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 判断sdcard是否被挂载
	 */
	public static boolean hasSdcard() {
		// Returns true only for MEDIA_MOUNTED, so a read-only mount counts as no card.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

}
