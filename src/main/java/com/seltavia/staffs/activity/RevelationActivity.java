/*
 * Hosts two fragment pages in a ViewPager, with a RadioGroup acting as the tab bar, and keeps the
 * two in step. Checking a radio button moves the pager, and a page selected by swiping checks the
 * matching button. TabAdapter serves pages in the order of the fragments list, so index 0 is
 * fragment0 and index 1 is fragment1, matching the two radio ids. getTabState lets other code
 * switch pages.
 */
package com.seltavia.staffs.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.seltavia.staffs.R;
import com.seltavia.staffs.adapter.TabAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 报料：提交报料(页0)和我的报料(页1)，单选按钮与ViewPager互相同步
 */
@SuppressLint("NewApi")
public class RevelationActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

	private ImageButton		mBtnHeaderLeft;
	private TextView		mTxtHeaderName;
	private Button			mBtnRight;

	private TabAdapter adapter;
	private List<Fragment> fragments;
	private RadioGroup group;
	private RadioButton button0;
	private RadioButton button1;
	private ViewPager pager;

	/**
	 * Both fragments are created with the activity and kept as fields, so getTabState can call
	 * fragment1 directly. The same instances are given to the adapter.
	 */
	private RevelationActivityFragment0 fragment0 = new RevelationActivityFragment0();
	private RevelationActivityFragment1 fragment1 = new RevelationActivityFragment1();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_revelation);

		mBtnHeaderLeft = (ImageButton) findViewById(R.id.header_btn_back);
		mBtnHeaderLeft.setImageDrawable(getResources().getDrawable(R.drawable.fanhui, null));
		mBtnHeaderLeft.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				RevelationActivity.this.finish();
			}
		});
		mTxtHeaderName = (TextView) findViewById(R.id.header_text_name);
		mTxtHeaderName.setText("报料");
		mBtnRight      = (Button) findViewById(R.id.header_btn_right);
		mBtnRight.setVisibility(View.GONE);

		fragments = new ArrayList<Fragment>();
		fragments.add(fragment0);
		fragments.add(fragment1);
		pager = (ViewPager) findViewById(R.id.vp_revelation);
		adapter = new TabAdapter(getSupportFragmentManager(), fragments);
		pager.setAdapter(adapter);
		// 两页都保留，列表页在打开时即加载
		pager.setOffscreenPageLimit(fragments.size() - 1);
		pager.addOnPageChangeListener(this);
		group = (RadioGroup) findViewById(R.id.rg_revelation);
		button0 = (RadioButton) findViewById(R.id.rb_revelation_0);
		button1 = (RadioButton) findViewById(R.id.rb_revelation_1);
		// The two listeners call each other but stop there. Checking a button that is already
		// checked fires no callback, and moving the pager to its current page does not select it
		// again.
		group.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the two known ids are handled, and any other id leaves the pager where it is.
		switch (checkedId) {
			case R.id.rb_revelation_0:
				pager.setCurrentItem(0);
				break;
			case R.id.rb_revelation_1:
				pager.setCurrentItem(1);
				break;
		}
	}

	@Override
	public void onPageSelected(int position) {
		// 滑动翻页时勾选对应的按钮
		if (position == 0) {
			// Every position other than 0 checks button1, which matches the two-page adapter.
			button0.setChecked(true);
		} else {
			button1.setChecked(true);
		}
	}

	/**
	 * 切换到position页；提交报料成功后以1调用，重新加载我的报料列表以显示新报料
	 */
	public void getTabState(int position) {
		// Checking a button that was not already checked moves the pager through onCheckedChanged.
		// The setCurrentItem call at the end then makes the move directly in every case.
		switch (position) {
			case 0:
				button0.setChecked(true);
				break;
			case 1:
				button1.setChecked(true);
				// Only position 1 reloads its list, while position 0 just changes the page.
				fragment1.onRefresh();
				break;
		}
		pager.setCurrentItem(position);
	}

	/**
	 * These scroll callbacks are required by the listener interface and have no work to do here.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}
}
