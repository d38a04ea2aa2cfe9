/*
 * Extends ListView with a pull-down header and a load-more footer. onTouchEvent resizes the header
 * as the finger moves and calls startRefresh on release past mHeaderHeight; tapping the footer or
 * scrolling to the last row calls startLoadMore. The mPullRefreshing and mPullLoading flags block
 * repeat triggers until the owner calls stopRefresh or stopLoadMore.
 */
package com.seltavia.staffs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seltavia.staffs.R;

/**
 * 下拉刷新、上拉加载更多的列表。
 * 头部下拉超过一定高度后松开 → onRefresh；点击尾部或滚动到最后一行 → onLoadMore。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** 刷新、加载更多的回调 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Finger travel is divided by this, so 36 px of drag grows the header by 20 px.
	 */
	private static final float OFFSET_RATIO = 1.8f; // 下拉阻尼

	private IXListViewListener mListener;
	/**
	 * -1 means no drag is being tracked; set on ACTION_DOWN and cleared on release.
	 */
	private float mLastY = -1;
	private int mScrollState = SCROLL_STATE_IDLE;

	// 头部
	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private ProgressBar mHeaderProgress;
	private int mHeaderHeight; // 松开即刷新的高度
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	// 尾部
	private View mFooterView;
	private View mFooterContent;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	private boolean mFooterAdded = false;
	private boolean mEnablePullLoad = true;
	private boolean mPullLoading = false;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.xlistview_header_height);
		addHeaderView(header, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 尾部要在 setAdapter 之前加上
		if (!mFooterAdded) {
			// The flag keeps repeated setAdapter calls from adding the footer twice.
			mFooterAdded = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	/** 开启或关闭下拉刷新 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			setVisibleHeight(0);
		}
	}

	/** 开启或关闭加载更多，关闭时尾部隐藏 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			mFooterContent.setVisibility(View.VISIBLE);
			updateFooter();
		} else {
			// Only the footer content is hidden; the footer view stays in the list and still
			// counts in getFooterViewsCount.
			mFooterContent.setVisibility(View.GONE);
		}
	}

	/** 头部显示的上次刷新时间 */
	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	/** 刷新结束，收起头部 */
	public void stopRefresh() {
		mPullRefreshing = false;
		setVisibleHeight(0);
		updateHeader();
	}

	/** 加载结束，尾部恢复 */
	public void stopLoadMore() {
		mPullLoading = false;
		updateFooter();
	}

	private void startLoadMore() {
		// Ignored while disabled or while a load is running, so scroll events that keep reporting
		// the last row don't call onLoadMore again.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		updateFooter();
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private void startRefresh() {
		mPullRefreshing = true;
		// The header is held open at exactly the threshold height while refreshing.
		setVisibleHeight(mHeaderHeight);
		updateHeader();
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private int getVisibleHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		// The cast requires the header content's parent in the header layout to be a LinearLayout.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// Clamping keeps an upward drag from producing a negative height.
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	private void updateHeader() {
		if (mPullRefreshing) {
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderProgress.setVisibility(View.INVISIBLE);
			// The ready hint appears only once the header is taller than the threshold, matching
			// the release check in onTouchEvent.
			mHeaderHint.setText(getVisibleHeight() > mHeaderHeight
					? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
		}
	}

	private void updateFooter() {
		mFooterProgress.setVisibility(mPullLoading ? View.VISIBLE : View.GONE);
		mFooterHint.setText(mPullLoading
				? R.string.xlistview_footer_hint_loading : R.string.xlistview_footer_hint_normal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no tracked down starts tracking here, giving a zero delta.
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// 列表在顶部时，下拉拉出头部
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getVisibleHeight() > 0 || deltaY > 0)) {
				// The condition lets an upward drag shrink an open header, while a closed header
				// opens only on a downward drag.
				setVisibleHeight(getVisibleHeight() + (int) (deltaY / OFFSET_RATIO));
				updateHeader();
				// Selecting position 0 keeps the list pinned to the top while the header grows.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			// ACTION_CANCEL and releases at or below the threshold collapse the header; only
			// ACTION_UP past it refreshes.
			if (!mPullRefreshing && getVisibleHeight() > 0) {
				// 超过头部高度松开才刷新，否则收起
				if (mEnablePullRefresh && ev.getAction() == MotionEvent.ACTION_UP
						&& getVisibleHeight() > mHeaderHeight) {
					startRefresh();
				} else {
					setVisibleHeight(0);
					updateHeader();
				}
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 用户滚动到最后一行时加载更多（只有头尾时不算）
		if (mScrollState != SCROLL_STATE_IDLE
				&& totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			// Example: one header, one footer and ten rows make 12 items; first visible 5 plus 7
			// visible reaches 12, so loading starts. The non-idle check keeps layout-driven scroll
			// callbacks from triggering it.
			startLoadMore();
		}
	}
}
