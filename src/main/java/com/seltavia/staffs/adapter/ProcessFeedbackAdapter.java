/*
 * Shows a read-only list of feedback entries, each a map with feedback, feedbacktime, reply and
 * replytime. When the reply is an empty string a placeholder text stands in for it and the reply
 * time is hidden; otherwise both are shown. There are no click handlers and nothing is sent to any
 * server.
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

@SuppressLint({ "InflateParams", "RtlHardcoded" })
public class ProcessFeedbackAdapter extends BaseAdapter {
 
	private Context mContext;
	private LinkedList<HashMap<String,Object>> data;
	public ProcessFeedbackAdapter(Context context, LinkedList<HashMap<String, Object>> d) {
		mContext = context;
		data = d;
	}
	public void refreshData(LinkedList<HashMap<String, Object>> d){
		data=d;
		super.notifyDataSetChanged();
	}
	public int getCount() {
		return data.size();
	}

	public Object getItem(int pos) {
		return data.get(pos);
	}

	public long getItemId(int pos) {
		return 0;
	}
	 
	// Views are recycled through the holder in the tag, as in the other adapters.
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder v;
		String feedback;
		String feedbacktime;
		String reply;
		String replytime;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_order_process_feedback_item,null);
			v=new ViewHolder();
			v.feedback= (TextView)convertView.findViewById(R.id.tv_order_process_feedback_item_feedback);
			v.feedbacktime= (TextView)convertView.findViewById(R.id.tv_order_process_feedback_item_feedbacktime);
			v.reply= (TextView)convertView.findViewById(R.id.tv_order_process_feedback_item_reply);
			v.replytime= (TextView)convertView.findViewById(R.id.tv_order_process_feedback_item_replytime);
			convertView.setTag(v);
		} else {
			v=(ViewHolder)convertView.getTag();
		}

		feedback = (String)data.get(position).get("feedback");
		feedbacktime = (String)data.get(position).get("feedbacktime");
		reply = (String)data.get(position).get("reply");
		replytime = (String)data.get(position).get("replytime");
		
		// 有回复时才显示回复时间
		if(!"".equals(reply)){
			v.replytime.setVisibility(View.VISIBLE);
		}else{
			v.replytime.setVisibility(View.GONE);
		}
		
		// A skipped value leaves the text the recycled view had before.
		if(feedback!=""){
			v.feedback.setText(feedback);
		}
		if(feedbacktime!=""){
			v.feedbacktime.setText(feedbacktime);
		}
		// Only an empty string counts as no reply, so a null reply takes the first branch and gets
		// no placeholder.
		if(!"".equals(reply)){
			v.reply.setText(reply);
		}else{
			v.reply.setText("管理员暂未回复");
		}
		if(replytime!=""){			
			v.replytime.setText(replytime);
		}
		return convertView;
	}
	public  static class ViewHolder{
		public TextView feedback;
		public TextView feedbacktime; 
		public TextView reply;
		public TextView replytime;
	}
	public void setFlagBusy(boolean flagBusy) {
		
	}
}
