/*
 * Binds commission records, each a map of string fields, to rows of activity_commission_item, each
 * with an arrow that shows or hides an extra panel. Every call to getCount, getItem and getView
 * reads the list passed in by reference, so the caller's changes appear after
 * notifyDataSetChanged, and refreshData swaps in another list. getView reuses recycled rows
 * through ViewHolder and resets the panel on every bind.
 */
package com.seltavia.staffs.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltavia.staffs.R;
import com.seltavia.staffs.util.DateUtils;

import java.util.HashMap;
import java.util.LinkedList;

@SuppressLint("InflateParams")
public class CommissionAdapter extends BaseAdapter {
	/**
	 * Held by reference, not copied; its size is the row count.
	 */
	private LinkedList<HashMap<String, Object>> data;
	private Context mContext;

	public CommissionAdapter(Context context, LinkedList<HashMap<String, Object>> data) {
		this.mContext = context;
		this.data = data;
	}

	/**
	 * Replaces the list reference and asks the attached view to redraw all rows.
	 */
	public void refreshData(LinkedList<HashMap<String, Object>> item) {
		this.data = item;
		notifyDataSetChanged();
	}

	public void setFlagBusy(boolean flagBusy) {
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final RelativeLayout hideLayout;
		// Inflation and view lookups happen only for new rows; a recycled row gets its holder back
		// from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_commission_item, null);
			holder = new ViewHolder();
			holder.commission = (TextView) convertView.findViewById(R.id.tv_commission_item_commission);
			holder.number = (TextView) convertView.findViewById(R.id.tv_commission_item_number);
			holder.status = (TextView) convertView.findViewById(R.id.tv_commission_item_status);
			holder.arr = (ImageView) convertView.findViewById(R.id.tv_commission_item_arr);
			holder.starttime = (TextView) convertView.findViewById(R.id.tv_commission_item_starttime);
			holder.starttime2 = (TextView) convertView.findViewById(R.id.tv_commission_item_starttime2);
			holder.completiontime = (TextView) convertView.findViewById(R.id.tv_commission_item_completiontime);
			holder.process = (TextView) convertView.findViewById(R.id.tv_commission_item_process);
			holder.hide = (RelativeLayout) convertView.findViewById(R.id.rl_hide);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		hideLayout = holder.hide;

		// Each value is cast to String, so a value of any other type throws ClassCastException
		// here.
		final String starttime = (String) data.get(position).get("starttime");
		final String completiontime = (String) data.get(position).get("completiontime");
		final String commission = (String) data.get(position).get("commission");
		final String number = (String) data.get(position).get("number");
		final String process = (String) data.get(position).get("process");
		final String verify = (String) data.get(position).get("verify");

		if (number != "") {
			holder.number.setText("生产单号:" + number);
		}
		holder.process.setText("完成工序:" + process);
		// Only the exact string "1" counts as settled; any other value, including a missing key
		// (null), shows as unsettled.
		if ("1".equals(verify)) {
			holder.status.setText("已结算");
		} else {
			holder.status.setText("未结算");
		}

		if (commission != "") {
			holder.commission.setText("￥" + commission);
		}
		if (starttime != "") {
			// The same timestamp is formatted twice, once bare and once with the start label.
			holder.starttime.setText(DateUtils.timeStamp2Date(starttime, "yyyy-MM-dd HH:mm:ss"));
			holder.starttime2.setText("开始时间:" + DateUtils.timeStamp2Date(starttime, "yyyy-MM-dd HH:mm:ss"));
		}

		// "0" marks an order that is not yet complete and shows dashes; any other value is
		// formatted as a timestamp.
		if (!"0".equals(completiontime)) {
			holder.completiontime.setText("完成时间:" + DateUtils.timeStamp2Date(completiontime, "yyyy-MM-dd HH:mm:ss"));
		} else {
			holder.completiontime.setText("完成时间:---");
		}

		// A new listener is attached on every bind. Its open flag starts false each time, so the
		// panel and arrow start closed too (a recycled row may have been left open), and the first
		// tap always expands the panel.
		hideLayout.setVisibility(View.GONE);
		holder.arr.setImageDrawable(mContext.getResources().getDrawable(R.drawable.u_arr, null));
		holder.arr.setOnClickListener(new View.OnClickListener() {
			boolean isOpened = false;

			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if (!isOpened) {
					hideLayout.setVisibility(View.VISIBLE);
					((ImageView) v)
							.setImageDrawable(mContext.getResources().getDrawable(R.drawable.d_arr, null));
					isOpened = true;
				} else {
					hideLayout.setVisibility(View.GONE);
					((ImageView) v)
							.setImageDrawable(mContext.getResources().getDrawable(R.drawable.u_arr, null));
					isOpened = false;
				}
			}
		});
		return convertView;
	}

	/**
	 * Caches the row's views so findViewById runs once per inflated row, not on every bind.
	 */
	public static class ViewHolder {
		public TextView number;
		public RelativeLayout hide;
		public TextView commission;
		public TextView status;
		public ImageView arr;
		public TextView starttime, starttime2;
		public TextView completiontime;
		public TextView process;
	}
}
