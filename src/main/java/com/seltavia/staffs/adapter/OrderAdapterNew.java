/*
 * Renders order beans as list-view rows, reusing rows through a tag-held holder, and adds
 * whole-list checking and collection of checked ids. getView binds each bean's demand and remark
 * through format strings, along with its status label, duration, commission, process and start
 * date, and shows the confirm button only for status "1". Tapping a row opens the detail screen
 * with the bean's id, work order id and status. Confirming posts the id with the stored token and
 * uid and, on SUCCESS, removes the row from the shared list and redraws. setCheckAll and
 * getCheckedIds work on the checked flag in each bean, not on view state.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.activity.OrderDetailedActivity;
import com.seltavia.staffs.bean.InfoBean;
import com.seltavia.staffs.bean.OrderBean;
import com.seltavia.staffs.util.DateUtils;
import com.seltavia.staffs.util.HttpUtils;
import com.seltavia.staffs.view.AlertDialog;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressLint("InflateParams")
public class OrderAdapterNew extends BaseAdapter {

	/**
	 * This list is shared with the caller by reference, so removals and checked flags made here
	 * show in the caller's list.
	 */
	private LinkedList<OrderBean.OrderListBean> data;
	private Context mContext;
	private SharedPreferences mSharedPreferences;

	public OrderAdapterNew(Context context, LinkedList<OrderBean.OrderListBean> list) {
		mContext = context;
		data = list;
	}

	/**
	 * Swaps in a list by reference and redraws. It is also called with the same list after a
	 * removal.
	 */
	public void refreshData(LinkedList<OrderBean.OrderListBean> list) {
		data = list;
		this.notifyDataSetChanged();
	}

	//全选或取消全选
	public void setCheckAll(boolean isAll) {
		// Sets the flag on every bean, then redraws; an empty list only triggers the redraw.
		for (OrderBean.OrderListBean info : data) {
			info.setChecked(isAll);
		}
		notifyDataSetChanged();
	}
	//获取选中项的ID
	public List<String> getCheckedIds() {
		// Builds a new list of the checked beans' ids in list order; it is empty when none are
		// checked.
		List<String> checkedIds = new ArrayList<>();
		for (OrderBean.OrderListBean info : data) {
			if(info.isChecked()) {
				checkedIds.add(info.getId());
			}
		}
		return checkedIds;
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

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * Builds or recycles a row. A new row inflates the item layout and caches its child views,
	 * including the date panel, detail panel and checkbox, in a ViewHolder set as the view's tag.
	 * A recycled row gets its holder back from the tag and is then rebound from the bean at this
	 * position.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		 final ViewHolder holder;
		 View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.activity_order_fragment_item, null);
			holder = new ViewHolder();
			holder.item = view.findViewById(R.id.rl_order_item);
			holder.number = view.findViewById(R.id.tv_order_item_number);
			holder.remark = view.findViewById(R.id.tv_order_item_remark);
			holder.duration = view.findViewById(R.id.tv_order_item_duration);
			holder.commission = view.findViewById(R.id.tv_order_item_commission);
			holder.process = view.findViewById(R.id.tv_order_item_process);
			holder.starttimeDay = view.findViewById(R.id.tv_order_item_starttime_day);
			holder.starttimeYear = view.findViewById(R.id.tv_order_item_starttime_year);
			holder.status = view.findViewById(R.id.tv_order_item_status);
			holder.btnSure = view.findViewById(R.id.btn_order_item_sure);
			holder.dateDisplay = view.findViewById(R.id.date_display);//日期面板的外围布局
			holder.detailDisplay = view.findViewById(R.id.detail_display);//任务详情面板的外围布局
			holder.checkBoxChoose = view.findViewById(R.id.check_box_choose);//CheckBox按钮
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final OrderBean.OrderListBean orderListBean = data.get(position);

        // The margins are pixel values written into the existing layout params on every bind. The
        // cast needs each panel's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams dateParams = (RelativeLayout.LayoutParams) holder.dateDisplay.getLayoutParams();
        dateParams.setMargins(40, 0, 0, 0);  //使得左边的时间区更加靠右显示

		RelativeLayout.LayoutParams detailParams = (RelativeLayout.LayoutParams) holder.detailDisplay.getLayoutParams();
		detailParams.setMargins(50, 0, 0, 0);  //使得中间的内容区更加靠右显示

		// Both branches hide the checkbox, so the row never shows it. Only the confirm button's
		// visibility depends on status, and it is set both ways because rows are recycled.
		if("1".equals(orderListBean.getStatus())) {
			holder.checkBoxChoose.setVisibility(View.GONE);//CheckBox按钮不可见
			holder.btnSure.setVisibility(View.VISIBLE);   //显示确认完成按钮
		} else {
			holder.btnSure.setVisibility(View.GONE);
			holder.checkBoxChoose.setVisibility(View.GONE); //未开始、反馈中、已完成、已取消四种状态下都不显示CheckBox按钮
		}
		
		// Codes 0 to 4 mean not started, in progress, feedback pending, completed and cancelled.
		// Any other code leaves a recycled row's previous label.
		if("0".equals(orderListBean.getStatus())){
			holder.status.setText("未开始");
		}else if("1".equals(orderListBean.getStatus())){
			holder.status.setText("进行中");
		}else if("2".equals(orderListBean.getStatus())){
			holder.status.setText("反馈中");
		}else if("3".equals(orderListBean.getStatus())){
			holder.status.setText("已完成");
		}else if("4".equals(orderListBean.getStatus())){
			holder.status.setText("已取消");
		}
		
		// Demand and remark are rewritten on every bind through the format_demand and
		// format_remark resource strings. The demand text goes into the view held as number.
		holder.number.setText(String.format(view.getContext().getString(R.string.format_demand), orderListBean.getDemand()));
		holder.remark.setText(String.format(view.getContext().getString(R.string.format_remark), orderListBean.getRemark()));

		if(orderListBean.getDuration() != ""){
			holder.duration.setText(orderListBean.getDuration());
		}
		if(orderListBean.getCommission() != ""){
			holder.commission.setText(orderListBean.getCommission());
		}
		if(orderListBean.getProcess() != ""){
			holder.process.setText(orderListBean.getProcess());
		}
		// A start time of "0" means none is set and shows "-" and "---". Otherwise DateUtils
		// formats the timestamp string with the "dd" and "yyyy.MM" patterns.
		if(!"0".equals(orderListBean.getStarttime())){
			holder.starttimeDay.setText(DateUtils.timeStamp2Date(orderListBean.getStarttime(),"dd"));
		}else{
			holder.starttimeDay.setText("-");
		}
		if(!"0".equals(orderListBean.getStarttime())){
			holder.starttimeYear.setText(DateUtils.timeStamp2Date(orderListBean.getStarttime(),"yyyy.MM"));
		}else{
			holder.starttimeYear.setText("---");
		}
		
		// The captured bean's getters are read at click time, so the detail screen gets the bean's
		// values as they are when tapped.
		holder.item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("id", orderListBean.getId());
				intent.putExtra("workorderid", orderListBean.getWorkorderid());
				intent.putExtra("status", orderListBean.getStatus());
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
								// Token and uid come from the "Config" preferences and default to
								// empty strings.
								mSharedPreferences = mContext.getSharedPreferences("Config", Context.MODE_PRIVATE);
								String token = mSharedPreferences.getString("token", "");
								String uid = mSharedPreferences.getString("uid", "");
								Map<String,String> params = new HashMap<>();
								params.put("token", token);
								params.put("uid", uid);
								params.put("id", orderListBean.getId());
								try {
									// The reply is parsed as an InfoBean. Any exception, including
									// a null parse result reaching getCode, is printed and the
									// list is left as it was.
									String completeRtn = HttpUtils.post(AppManager.getOldApi()+"/complete-process", params);
									System.out.println("确认完成返回值============="+completeRtn);
									InfoBean infoBean = new Gson().fromJson(completeRtn, InfoBean.class);
									// The code is compared ignoring case. On success, the row at
									// the position captured at bind time is removed from the
									// shared list and the view redraws.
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
	 * Caches a row's child views, including both panels whose margins are set on bind, so that
	 * recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public RelativeLayout item;
		public TextView number;
		public TextView remark;
		public TextView duration;
		public TextView commission;
		public TextView process;
		public TextView starttimeDay;
		public TextView starttimeYear;
		public TextView status;
		public Button btnSure;
		public CheckBox checkBoxChoose;
		public RelativeLayout dateDisplay;
		public LinearLayout detailDisplay;
	}
}
