/*
 * Binds message records, maps holding createtime and message strings, to rows of
 * activity_message_item, each with an arrow that expands a hidden panel. The list from the
 * constructor is read on every call until refreshData swaps it. getView reuses recycled rows
 * through ViewHolder and resets the separator and panel on each bind, since a reused view keeps
 * whatever its last position set.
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

import java.util.HashMap;
import java.util.LinkedList;

@SuppressLint("InflateParams")
public class MessageAdapter extends BaseAdapter {
	/**
	 * Held by reference; getCount and getView read it directly.
	 */
	private LinkedList<HashMap<String, Object>> data;
	private Context mContext;

	public MessageAdapter(Context mContext, LinkedList<HashMap<String, Object>> data) {
		this.mContext = mContext;
		this.data = data;
	}

	/**
	 * Replaces the list reference and redraws all rows.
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
		// Only new rows are inflated and looked up; recycled ones get their holder back from the
		// tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_message_item, null);
			holder = new ViewHolder();
			holder.message = (TextView) convertView.findViewById(R.id.tv_message_item_message);
			holder.createtime = (TextView) convertView.findViewById(R.id.tv_message_item_createtime);
			holder.arr = (ImageView) convertView.findViewById(R.id.tv_message_item_arr);
			holder.hide = (RelativeLayout) convertView.findViewById(R.id.rl_hide);
			holder.line = convertView.findViewById(R.id.rl_line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		hideLayout = holder.hide;
		// Values are cast to String, so a value of any other type throws ClassCastException.
		String message_time = (String) data.get(position).get("createtime");
		String message_con = (String) data.get(position).get("message");
		// only the first row hides its separator; recycled rows need it back
		if (position == 0) {
			holder.line.setVisibility(View.GONE);
		} else {
			holder.line.setVisibility(View.VISIBLE);
		}
		if (message_con != "") {
			holder.message.setText(message_con);
		}
		if (message_time != "") {
			holder.createtime.setText(message_time);
		}
		// Replaced on each bind. The open flag restarts at false, so the panel and arrow start
		// closed too (a recycled row may have been left open), and the first tap always expands
		// the panel and swaps the arrow to d_arr.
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
	 * The separator is held as a plain View because only its visibility changes.
	 */
	public static class ViewHolder {
		public TextView message;
		public RelativeLayout hide;
		public TextView createtime;
		public ImageView arr;
		public View line;
	}
}
