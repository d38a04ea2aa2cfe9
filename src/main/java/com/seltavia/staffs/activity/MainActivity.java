/*
 * Hosts a three-tab screen whose bottom toolbar swaps three fragments in and out of one container,
 * and shows a short toast for push messages that arrive through a local broadcast. onCreate and
 * onClick follow the same steps. Each begins a transaction, calls clearSelection to hide every
 * existing tab fragment and deselect all toolbar views, calls one fragmentNSelected helper to add
 * or show the chosen fragment, then commits. The fragment fields cache each tab, so a tab is
 * created once and afterwards only shown or hidden. The static isForeground flag is true only
 * between onResume and onPause.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.util.JPUSHUtil;
import com.seltavia.staffs.util.LocalBroadcastManager;

@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity implements OnClickListener {
	
	// notifications
	public static boolean isForeground = false;
	/**
	 * The receiver registered in registerMessageReceiver matches only this action, and onReceive
	 * ignores a broadcast with any other action.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.seltavia.staff.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
	/**
	 * Only this request code is checked in onRequestPermissionsResult when deciding whether to
	 * show the manual-enable toast.
	 */
	private static final int PERMISSIONS_REQUEST_WAKE_LOCK = 7;
	private MessageReceiver mMessageReceiver;
	
	// 认证token
	public	String		mToken, mUid;
	/**
	 * Opened on the "Config" file in onCreate; token and uid fall back to empty strings when
	 * absent, for example after MoreActivity's logout removes them.
	 */
	public	SharedPreferences  mSharedPreferences;
	private LinearLayout ll_main_toolbar_menu_0;
	private LinearLayout ll_main_toolbar_menu_1;
	private LinearLayout ll_main_toolbar_menu_2;
	private ImageView image_main_toolbar_menu_0;
	private ImageView image_main_toolbar_menu_1;
	private ImageView image_main_toolbar_menu_2;
	// Fragment管理器
	private FragmentManager fm = getSupportFragmentManager();
	/**
	 * Each onCreate and onClick call begins a fresh transaction here and commits it at the end.
	 * clearSelection and the fragmentNSelected helpers only queue operations on it, so it must be
	 * begun before they are called.
	 */
	private FragmentTransaction ft;
	
	/**
	 * Null means the tab is not in the fragment manager yet, either because it was never added or
	 * because no tagged fragment was restored; clearSelection and the selected helpers rely on
	 * this.
	 */
	private Fragment0 fragment0;
	private Fragment1 fragment1;
	private Fragment2 fragment2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		AppManager.getInstance().addActivity(this);

		initView();
		init();
		// Paired with the unregister in onDestroy, which uses the same mMessageReceiver instance.
		registerMessageReceiver();

		// 读取用户Id
		mSharedPreferences = getSharedPreferences("Config", Context.MODE_PRIVATE);
		mToken = mSharedPreferences.getString("token", "");
		mUid   = mSharedPreferences.getString("uid", "");		

		// Clears the tab-0 highlight that initView set, so only the branch below marks a tab.
		ll_main_toolbar_menu_0.setSelected(false);
		ll_main_toolbar_menu_1.setSelected(false);
		ll_main_toolbar_menu_2.setSelected(false);
		image_main_toolbar_menu_0.setSelected(false);
		image_main_toolbar_menu_1.setSelected(false);
		image_main_toolbar_menu_2.setSelected(false);

		ft = fm.beginTransaction();
		// After a recreation the fragment manager has already restored the tabs added before: they
		// are kept (found by their tags) and hidden, and the tab chosen below shows its own.
		fragment0 = (Fragment0) fm.findFragmentByTag("fragment0");
		fragment1 = (Fragment1) fm.findFragmentByTag("fragment1");
		fragment2 = (Fragment2) fm.findFragmentByTag("fragment2");
		// Hides any restored fragments before one is shown; on a first launch all three are null
		// and only the toolbar is reset.
		clearSelection();
		
		Bundle b = this.getIntent().getExtras();
		// A "from" extra of any value opens the second tab; other extras, or none, open the first.
		if (b != null) {
            if(b.containsKey("from")) {
			    ll_main_toolbar_menu_1.setSelected(true);
			    image_main_toolbar_menu_1.setSelected(true);
		        fragment1Selected();
            } else {
			    ll_main_toolbar_menu_0.setSelected(true);
			    image_main_toolbar_menu_0.setSelected(true);
		        fragment0Selected();
            }
		} else {
			ll_main_toolbar_menu_0.setSelected(true);
			image_main_toolbar_menu_0.setSelected(true);
		    fragment0Selected();
		}
		// Commits the hides and the single add or show queued above as one change.
		ft.commit();
	}
	
	private void initView() {
		ll_main_toolbar_menu_0 = (LinearLayout) findViewById(R.id.ll_main_toolbar_menu_0);
		ll_main_toolbar_menu_1 = (LinearLayout) findViewById(R.id.ll_main_toolbar_menu_1);
		ll_main_toolbar_menu_2 = (LinearLayout) findViewById(R.id.ll_main_toolbar_menu_2);
		image_main_toolbar_menu_0 = (ImageView) findViewById(R.id.image_main_toolbar_menu_0);
		image_main_toolbar_menu_1 = (ImageView) findViewById(R.id.image_main_toolbar_menu_1);
		image_main_toolbar_menu_2 = (ImageView) findViewById(R.id.image_main_toolbar_menu_2);

		// The three layouts share this activity as their listener; the image views get none, so
		// onClick only ever sees the layout ids.
		ll_main_toolbar_menu_0.setOnClickListener(this);
		ll_main_toolbar_menu_1.setOnClickListener(this);
		ll_main_toolbar_menu_2.setOnClickListener(this);
		ll_main_toolbar_menu_0.setSelected(true);
		image_main_toolbar_menu_0.setSelected(true);
	}
	
	@Override
	public void onClick(View v) {

		ft = fm.beginTransaction();

		clearSelection();
		                                                                
		// An id that matches no case leaves every tab hidden, because clearSelection already
		// queued the hides.
		switch (v.getId()) {
		case R.id.ll_main_toolbar_menu_0:
			ll_main_toolbar_menu_0.setSelected(true);
			image_main_toolbar_menu_0.setSelected(true);
			fragment0Selected();
			break;
		case R.id.ll_main_toolbar_menu_1:
			ll_main_toolbar_menu_1.setSelected(true);
			image_main_toolbar_menu_1.setSelected(true);
			fragment1Selected();
			break;
		case R.id.ll_main_toolbar_menu_2:
			ll_main_toolbar_menu_2.setSelected(true);
			image_main_toolbar_menu_2.setSelected(true);
			fragment2Selected();
			break;
		}
		ft.commit(); 
	}
	
	private void clearSelection() {
		ll_main_toolbar_menu_0.setSelected(false);
		ll_main_toolbar_menu_1.setSelected(false);
		ll_main_toolbar_menu_2.setSelected(false);
		image_main_toolbar_menu_0.setSelected(false);
		image_main_toolbar_menu_1.setSelected(false);
		image_main_toolbar_menu_2.setSelected(false);
		
		if (fragment0 != null) {
			ft.hide(fragment0);
		}
		if (fragment1 != null) {
			ft.hide(fragment1);
		}
		if (fragment2 != null) {
			ft.hide(fragment2);
		}

		
	}

	
	/**
	 * Adds a new fragment under the tag onCreate later looks up, or shows the cached one; both are
	 * only queued on ft, so a transaction must already be open.
	 */
	private void fragment0Selected() {
		if (fragment0 == null) {
			fragment0 = new Fragment0();
			ft.add(R.id.fl_content, fragment0, "fragment0");
		} else {
			ft.show(fragment0);
		}
	}
	
	/**
	 * Same add-or-show step for the second tab, tagged "fragment1".
	 */
	private void fragment1Selected() {
		if (fragment1 == null) {
			fragment1 = new Fragment1();
			ft.add(R.id.fl_content, fragment1, "fragment1");
		} else {
			ft.show(fragment1);
		}
	}
	
	/**
	 * Same add-or-show step for the third tab, tagged "fragment2".
	 */
	private void fragment2Selected() {
		if (fragment2 == null) {
			fragment2 = new Fragment2();
			ft.add(R.id.fl_content, fragment2, "fragment2");
		} else {
			ft.show(fragment2);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		// Public and static, so other code can check whether this screen is in front without
		// holding a reference to it.
		isForeground = true;
		super.onResume();
		System.out.println("onResume");

	}
	
	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	private void init(){
        JPushInterface.init(getApplicationContext());
    }

	/**
	 * Builds a filter for MESSAGE_RECEIVED_ACTION and registers a new receiver with the app's
	 * LocalBroadcastManager; onDestroy unregisters that same instance.
	 */
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
	}
	
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
					String messge = intent.getStringExtra(KEY_MESSAGE);
					String extras = intent.getStringExtra(KEY_EXTRAS);
					// For message "hi" the toast reads "message : hi" plus a newline, and an
					// extras line is appended only when JPUSHUtil.isEmpty reports content; a
					// missing message prints as null through string concatenation.
					StringBuilder showMsg = new StringBuilder();
					showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
					if (!JPUSHUtil.isEmpty(extras)) {
						showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
					}
					Toast.makeText(context, showMsg.toString(), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
			}
		}
	}



	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked; a cancelled request delivers an empty array and shows
		// nothing.
		if(requestCode==PERMISSIONS_REQUEST_WAKE_LOCK && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
			Toast.makeText(this, "请手动开启消息权限", Toast.LENGTH_SHORT).show();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
