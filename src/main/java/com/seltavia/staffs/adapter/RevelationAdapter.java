/*
 * Turns a LinkedList of String-valued maps into list rows. Each row is inflated once and its four
 * TextViews are cached in a ViewHolder stored as the view's tag. The list is kept by reference, so
 * a caller that changes it must call notifyDataSetChanged before the list view shows the change.
 */
package com.seltavia.staffs.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seltavia.staffs.R;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 我的报料列表。每行的HashMap含 id, revelation, reply, replytime, createtime（String）。
 */
@SuppressLint("InflateParams")
public class RevelationAdapter extends BaseAdapter {
	private LinkedList<HashMap<String, Object>> data;
	private Context mContext;

	public RevelationAdapter(Context mContext, LinkedList<HashMap<String, Object>> data) {
		this.mContext = mContext;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// get on a LinkedList walks the nodes, so each lookup costs time in proportion to
		// position.
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with a null parent means the layout_* attributes on the row's XML root are
			// not applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_revelation_item, null);
			holder = new ViewHolder();
			holder.revelation = (TextView) convertView.findViewById(R.id.tv_revelation_item_revelation);
			holder.createtime = (TextView) convertView.findViewById(R.id.tv_revelation_item_createtime);
			holder.reply = (TextView) convertView.findViewById(R.id.tv_revelation_item_reply);
			holder.replytime = (TextView) convertView.findViewById(R.id.tv_revelation_item_replytime);
			// The holder is stored as the tag so that a recycled view can skip findViewById.
			convertView.setTag(holder);
		} else {
			// A recycled view keeps the previous row's visibility, so both branches below set
			// replytime's visibility explicitly.
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, Object> row = data.get(position);
		// A row holding a value that is not a String here fails with ClassCastException.
		String reply = (String) row.get("reply");
		holder.revelation.setText((String) row.get("revelation"));
		holder.createtime.setText((String) row.get("createtime"));
		// 没有回复时显示提示，并隐藏回复时间
		if (reply == null || "".equals(reply)) {
			holder.reply.setText("暂无回复");
			holder.replytime.setVisibility(View.GONE);
		} else {
			holder.reply.setText(reply);
			holder.replytime.setText((String) row.get("replytime"));
			holder.replytime.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * The class is static, so a holder keeps no reference to an adapter instance.
	 */
	public static class ViewHolder {
		public TextView revelation;
		public TextView createtime;
		public TextView reply;
		public TextView replytime;
	}
}
