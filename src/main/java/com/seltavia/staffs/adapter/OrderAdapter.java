/*
 * Renders a list of orders, each held as a map of string keys to values, into list-view rows, and
 * reuses inflated rows through a holder stored in the view tag. getView reads the row's map, turns
 * the status code into a label, and shows the confirm button only for status "1". Tapping a row
 * opens the order detail screen with the order's id, work order id and status. Confirming
 * completion posts the order id with the stored token and uid; on a SUCCESS reply it removes the
 * row from the shared list and redraws.
 */
package com.seltavia.staffs.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.activity.OrderDetailedActivity;
import com.seltavia.staffs.bean.InfoBean;
import com.seltavia.staffs.util.DateUtils;
import com.seltavia.staffs.util.HttpUtils;
import com.seltavia.staffs.view.AlertDialog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

@SuppressLint("InflateParams")
public class OrderAdapter extends BaseAdapter {

	/**
	 * Holds the rows for display. getView casts every value it reads to String, so keys such as
	 * "id", "status" and "starttime" must hold strings or be absent.
	 */
	private LinkedList<HashMap<String,Object>> data;
	private Context mContext;
	/**
	 * Filled inside the confirm handler from the "Config" preferences file; it stays null until
	 * the first confirmation.
	 */
	private SharedPreferences mSharedPreferences;

	public OrderAdapter(Context context, LinkedList<HashMap<String, Object>> list) {
		mContext = context;
		data = list;
	}

	/**
	 * Replaces the backing list by reference and asks the list view to redraw. After a removal it
	 * is called again with the same list.
	 */
	public void refreshData(LinkedList<HashMap<String, Object>> list) {
		data = list;
		this.notifyDataSetChanged();
	}
	
	public void setFlagBusy(boolean flag) {
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * Every row reports id 0.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Builds or recycles a row. A new row inflates the item layout and caches its child views in a
	 * ViewHolder set as the view's tag; a recycled row gets its holder back from the tag. The
	 * views are then rebound for this position.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 final ViewHolder holder;
		 View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.activity_order_fragment_item, null);
			holder = new ViewHolder();
			
			holder.item = (RelativeLayout) view.findViewById(R.id.rl_order_item);
			holder.number = (TextView) view.findViewById(R.id.tv_order_item_number);
			holder.duration = (TextView) view.findViewById(R.id.tv_order_item_duration);
			holder.commission = (TextView) view.findViewById(R.id.tv_order_item_commission);
			holder.process = (TextView) view.findViewById(R.id.tv_order_item_process);
			holder.starttimeDay = (TextView) view.findViewById(R.id.tv_order_item_starttime_day);
			holder.starttimeYear = (TextView) view.findViewById(R.id.tv_order_item_starttime_year);
			holder.status = (TextView) view.findViewById(R.id.tv_order_item_status);
			holder.btnSure = (Button) view.findViewById(R.id.btn_order_item_sure);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		// A missing key yields null, and a value that is not a String throws ClassCastException.
		final String id = (String) data.get(position).get("id");
		final String status = (String) data.get(position).get("status");
		String number = (String) data.get(position).get("number");
		String duration = (String) data.get(position).get("duration");
		String commission = (String) data.get(position).get("commission");
		String process = (String) data.get(position).get("process");
		String starttime = (String) data.get(position).get("starttime");
		final String workorderid = (String) data.get(position).get("workorderid");
		
		// Visibility is set in both branches because a recycled row may come from one that showed
		// the button.
		if("1".equals(status)){
			holder.btnSure.setVisibility(View.VISIBLE);//显示确认完成按钮
		}else {
			holder.btnSure.setVisibility(View.GONE);
		}
		
		// Codes 0 to 4 mean not started, in progress, feedback pending, completed and cancelled.
		// Any other code sets no label, so a recycled row keeps its earlier text.
		if("0".equals(status)){
			holder.status.setText("未开始");
		}else if("1".equals(status)){
			holder.status.setText("进行中");
		}else if("2".equals(status)){
			holder.status.setText("反馈中");
		}else if("3".equals(status)){
			holder.status.setText("已完成");
		}else if("4".equals(status)){
			holder.status.setText("已取消");
		}
		
		if(number != ""){
			holder.number.setText(number);
		}
		if(duration != ""){
			holder.duration.setText(duration);
		}
		if(commission != ""){
			holder.commission.setText(commission);
		}
		if(process != ""){
			holder.process.setText(process);
		}
		// A start time of "0" means none is set and shows "-" for the day and "---" for the year
		// and month. Any other value is formatted by DateUtils with the "dd" and "yyyy.MM"
		// patterns.
		if(!"0".equals(starttime)){
			holder.starttimeDay.setText(DateUtils.timeStamp2Date(starttime,"dd"));
		}else{
			holder.starttimeDay.setText("-");
		}
		if(!"0".equals(starttime)){
			holder.starttimeYear.setText(DateUtils.timeStamp2Date(starttime,"yyyy.MM"));
		}else{
			holder.starttimeYear.setText("---");
		}
		
		// The listener is attached again on every bind so that it captures this position's id,
		// work order id and status.
		holder.item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("id", id);
				intent.putExtra("workorderid", workorderid);
				intent.putExtra("status", status);
				intent.setClass(mContext, OrderDetailedActivity.class);
				// NEW_TASK lets mContext start the activity even when it is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});
		holder.btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog(mContext).builder()
				.setMsg("是否确定完成工序?")
				.setPositiveButton("确认完成", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Credentials come from the "Config" preferences; a missing value
								// is sent as an empty string.
								mSharedPreferences = mContext.getSharedPreferences("Config", Context.MODE_PRIVATE);
								String token = mSharedPreferences.getString("token", "");
								String uid = mSharedPreferences.getString("uid", "");
								Map<String,String> params = new HashMap<String,String>();
								params.put("token", token);
								params.put("uid", uid);
								params.put("id", id);
								try {
									// The reply is parsed as an InfoBean. Any exception, including
									// a null parse result reaching getCode, is printed and leaves
									// the list unchanged.
									String completeRtn = HttpUtils.post(AppManager.getOldApi()+"/complete-process", params);
									System.out.println("确认完成返回值============="+completeRtn);
									InfoBean infoBean = new Gson().fromJson(completeRtn, InfoBean.class);
									// The code is compared ignoring case. On success, the row at
									// the position captured when it was bound is removed.
									if("SUCCESS".equalsIgnoreCase(infoBean.getCode())){
										//更新数据
										data.remove(position);
										refreshData(data);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								
							}
						})
				.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show();
				
			}
		});
		
		return view;
	}

	/**
	 * Caches a row's child views so that a recycled row needs no findViewById lookups.
	 */
	public static class ViewHolder {
		public RelativeLayout item;
		public TextView number;
		public TextView duration;
		public TextView commission;
		public TextView process;
		public TextView starttimeDay;
		public TextView starttimeYear;
		public TextView status;
		public Button btnSure;
	}

}
