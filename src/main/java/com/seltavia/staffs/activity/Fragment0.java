/*
 * Hosts the order tabs: a ViewPager with four order pages kept in step with a radio group, plus
 * header buttons that open the scanner and the new-order screen. A swipe reaches onPageSelected,
 * which checks the matching radio through getTabState, and a radio check reaches onCheckedChanged,
 * which moves the pager to the same index. The camera permission is checked before the scanner
 * opens. If it is missing, the request goes out and onRequestPermissionsResult either opens the
 * scanner or shows a toast.
 */
package com.seltavia.staffs.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.seltavia.staffs.R;
import com.seltavia.staffs.adapter.TabAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的工单
 */
@SuppressLint("ClickableViewAccessibility")
public class Fragment0 extends Fragment implements ViewPager.OnPageChangeListener,RadioGroup.OnCheckedChangeListener {

    /**
     * 请求拍照权限
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 7;

    // View控件
    private ImageButton mBtnBack;// 返回调起摄像头
    private TextView mTxtHeaderName;// 标题
    private Button mBtnRight;// 新建工单

    private TabAdapter adapter;//Vp适配器
    private List<Fragment> fragments;//tab页面列表
    private RadioGroup group;//radio
    private RadioButton button0;
    private RadioButton button1;
    private RadioButton button2;
    private RadioButton button3;
    private RadioButton button4;
    private ViewPager pager;

    /**
     * The four pages are built with this fragment, and their order in fragments fixes the indices
     * 0 to 3 that radio0 to radio3 map to in both directions.
     */
    private OrderFragment0 fragment0 = new OrderFragment0();
    private OrderFragment1 fragment1 = new OrderFragment1();
    private OrderFragment2 fragment2 = new OrderFragment2();
    private OrderFragment3 fragment3 = new OrderFragment3();

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_fragment_0, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views are looked up here, after onCreateView has returned the layout, so getView()
        // already holds it.
        mBtnBack = (ImageButton) getView().findViewById(R.id.header_btn_back);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 调起摄像头
                if (ContextCompat.checkSelfPermission(getActivity().getBaseContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Asked through this fragment, so that its onRequestPermissionsResult opens
                    // the scanner after a grant.
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ScanActivity.class);
                    // The start goes through the base context rather than the activity, and
                    // launching from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().getBaseContext().startActivity(intent);
                }
            }
        });

        mTxtHeaderName = (TextView) getView().findViewById(R.id.header_text_name);
        mTxtHeaderName.setText("我的工单");

        mBtnRight = (Button) getView().findViewById(R.id.header_btn_right);
        mBtnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity().getBaseContext(), AddOrderActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().getBaseContext().startActivity(intent);
            }
        });

        fragments = new ArrayList<Fragment>();
        fragments.add(fragment0);
        fragments.add(fragment1);
        fragments.add(fragment2);
        fragments.add(fragment3);
        pager = (ViewPager) getView().findViewById(R.id.pager);
        // The child fragment manager owns the page fragments, so they belong to this fragment's
        // lifecycle rather than to the activity's.
        adapter = new TabAdapter(getChildFragmentManager(), fragments);
        pager.setAdapter(adapter);
        // With four pages the limit is 3, so every page stays alive and a tab switch never
        // recreates one.
        pager.setOffscreenPageLimit(fragments.size()-1);
        pager.setOnPageChangeListener(this);// tab监听事件
        group = (RadioGroup) getView().findViewById(R.id.radioGroup1);
        button0 = (RadioButton) getView().findViewById(R.id.radio0);
        button1 = (RadioButton) getView().findViewById(R.id.radio1);
        button2 = (RadioButton) getView().findViewById(R.id.radio2);
        button3 = (RadioButton) getView().findViewById(R.id.radio3);
        button4 = (RadioButton) getView().findViewById(R.id.radio4);
        // Registered after all five buttons are found, since onCheckedChanged reads pager and
        // getTabState reads the buttons.
        group.setOnCheckedChangeListener(this);// tab标签组监听事件
        // radio4 has no page, so a tap on it opens the search screen instead (once, on the up
        // event). Returning false leaves the event to the button's own handling.
        button4.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				// 查找
            	Intent intent = new Intent();
                intent.setClass(getActivity().getBaseContext(), OrderSearchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().getBaseContext().startActivity(intent);
        		return false;
        	}
        });

    }

    @Override
    public void onPageSelected(int position) {
        // The pager position is passed on so that the radio row shows the page the user swiped to.
        getTabState(position);
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // radio4 has no case, so checking it leaves the pager where it is, and its touch listener
        // opens search instead.
        switch (checkedId) {
            case R.id.radio0:
                pager.setCurrentItem(0);
                break;
            case R.id.radio1:
                pager.setCurrentItem(1);
                break;
            case R.id.radio2:
                pager.setCurrentItem(2);
                break;
            case R.id.radio3:
                pager.setCurrentItem(3);
                break;
        }
    }
    /**
     * Unchecks radio0 to radio3 and then checks the one for position, so a position of 2 leaves
     * only radio2 checked. A position outside 0 to 3 leaves all four unchecked. Checking a radio
     * fires onCheckedChanged, which asks the pager for the index it already shows.
     */
    private void getTabState(int position) {
        button0.setChecked(false);
        button1.setChecked(false);
        button2.setChecked(false);
        button3.setChecked(false);
        switch (position) {
            case 0:
                button0.setChecked(true);
                break;
            case 1:
                button1.setChecked(true);
                break;
            case 2:
                button2.setChecked(true);
                break;
            case 3:
                button3.setChecked(true);
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Only logs which way the visibility hint changed. No loading depends on it.
            System.out.println("相当于Fragment0的onResume");
        } else {
            System.out.println("相当于Fragment0的onPause");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 请求相机授权
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are handed straight to super.
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            // An empty grantResults, which happens when the request is cancelled, counts as a
            // denial and gets the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent();
                intent.setClass(getActivity().getBaseContext(), ScanActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().getBaseContext().startActivity(intent);
            } else {
                Toast.makeText(getActivity().getBaseContext(), "请手动开启相机权限", Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Left empty because the OnPageChangeListener interface requires these two methods. Only
     * onPageSelected is used.
     */
    @Override
    public void onPageScrollStateChanged(int arg0) {
    }
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

}
