/*
 * Binds a LinkedList of order beans to list rows, showing a status label, the demand and remark
 * through format strings, duration, commission, process and a start date split into day and
 * year-month. Rows with status "1" get a checkbox that writes straight into the bean's checked
 * flag, plus a confirm button; setCheckAll and getCheckedIds work on those same flags, so a
 * selection outlives row recycling. Tapping a row opens OrderDetailedActivity with the bean's id,
 * workorderid and status. Confirming posts to complete-process with the token and uid from the
 * "Config" preferences, and a SUCCESS code removes the row from the list the adapter holds, which
 * is the caller's own list object.
 */
package com.seltavia.staffs.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

/**
 * Rows are inflated with a null parent, which is what this lint suppression covers.
 */
@SuppressLint("InflateParams")
public class OrderAdapterProcess  extends  BaseAdapter{
	private Context mContext;
	private LinkedList<OrderBean.OrderListBean> data;
	/**
	 * Only assigned inside the confirm handler, at the moment the dialog is confirmed.
	 */
	private SharedPreferences mSharedPreferences;

	/**
	 * Flags every bean, including those whose status is not "1" and so show no checkbox;
	 * getCheckedIds then returns those too, because it tests only the flag.
	 */
	public void setCheckAll(boolean isCheckAll) {
		for(OrderBean.OrderListBean bean : data){
			bean.setChecked(isCheckAll);
		}
		notifyDataSetChanged();
	}

	/**
	 * Ids come back in list order; with nothing checked the result is an empty list, never null.
	 */
	public List<String> getCheckedIds() {
        List<String>  Ids = new ArrayList<>();
		for(OrderBean.OrderListBean bean : data){
			if(bean.isChecked()){
				Ids.add(bean.getId());
			}
		}
		return Ids;
	}

	public OrderAdapterProcess(Context context, LinkedList<OrderBean.OrderListBean> d) {
		mContext=context;
		data=d;
	}
	/**
	 * Also called after an in-place removal with the same list, just to trigger the redraw.
	 */
	public void refreshData(LinkedList<OrderBean.OrderListBean> d){
		data=d;
		super.notifyDataSetChanged();
	}
	public int getCount() {
		return data.size();
	}

	public Object getItem(int pos) {
		return data.get(pos);
	}

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	public long getItemId(int pos) {
		return 0;
	}
 
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder v;
		if (convertView == null) {
			// With a null root, the layout attributes on the item's root element are not applied.
			convertView=LayoutInflater.from(mContext).inflate(R.layout.activity_order_fragment_item,null);
			v=new ViewHolder();
			v.item=(RelativeLayout)convertView.findViewById(R.id.rl_order_item);
			v.number=(TextView)convertView.findViewById(R.id.tv_order_item_number);
			v.remark=(TextView)convertView.findViewById(R.id.tv_order_item_remark);
			v.duration=(TextView)convertView.findViewById(R.id.tv_order_item_duration);
			v.commission=(TextView)convertView.findViewById(R.id.tv_order_item_commission);
			v.process=(TextView)convertView.findViewById(R.id.tv_order_item_process);
			v.starttimeDay=(TextView)convertView.findViewById(R.id.tv_order_item_starttime_day);
			v.starttimeYear=(TextView)convertView.findViewById(R.id.tv_order_item_starttime_year);
			v.status=(TextView)convertView.findViewById(R.id.tv_order_item_status);
			v.btnSure=(Button)convertView.findViewById(R.id.btn_order_item_sure);
			v.dateDisplay=(RelativeLayout)convertView.findViewById(R.id.date_display);
			v.detailDisplay=(LinearLayout)convertView.findViewById(R.id.detail_display);
			v.checkBoxChoose=(CheckBox)convertView.findViewById(R.id.check_box_choose);

			// The holder rides on the view's tag, so a recycled view skips every findViewById.
			convertView.setTag(v);
		} else {
			v=(ViewHolder)convertView.getTag();
		}

		// Captured as final so that the click and check listeners below act on this row's bean,
		// not on whatever the view shows later.
		final OrderBean.OrderListBean orderListBean=data.get(position);
		if("1".equals(orderListBean.getStatus())){
			v.btnSure.setVisibility(View.VISIBLE);

			v.checkBoxChoose.setVisibility(View.VISIBLE);
			// a recycled row still holds the previous bean's listener, which setChecked would fire
			v.checkBoxChoose.setOnCheckedChangeListener(null);
			v.checkBoxChoose.setChecked(orderListBean.isChecked());
			// a recycled row of another status had its margins shifted: back to the layout's (0 and 8dp)
			((RelativeLayout.LayoutParams)v.dateDisplay.getLayoutParams()).setMargins(0, 0, 0, 0);
			((RelativeLayout.LayoutParams)v.detailDisplay.getLayoutParams()).setMargins((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics()), 0, 0, 0);

			// A toggle changes only the bean's flag; nothing is sent to the server until the
			// confirm button.
			v.checkBoxChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Log.i(OrderAdapterProcess.class.getSimpleName(), "点击了选择按钮"+isChecked);
					orderListBean.setChecked(isChecked);
				}
			});

		}else {
			// Hiding the checkbox leaves its old listener attached, but a hidden checkbox cannot
			// be toggled.
			v.btnSure.setVisibility(View.GONE);
			v.checkBoxChoose.setVisibility(View.GONE);

			final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)v.dateDisplay.getLayoutParams();
			// These margins are raw pixels, unlike the 8dp used for status "1", so the shift
			// varies with screen density.
			layoutParams.setMargins(40, 0, 0, 0);//4个参数按顺序分别是左上右下

			final RelativeLayout.LayoutParams detailLayoutParams = (RelativeLayout.LayoutParams)v.detailDisplay.getLayoutParams();
			detailLayoutParams.setMargins(50, 0, 0, 0);//4个参数按顺序分别是左上右下
		}
		// 0未开始,1进行中,2反馈中,3已完成,4已取消
		if("0".equals(orderListBean.getStatus())){
			// A status outside "0" to "4" sets no text, so a recycled view keeps the label of the
			// row it showed before.
			v.status.setText("未开始");
		}else if("1".equals(orderListBean.getStatus())){
			v.status.setText("进行中");
		}else if("2".equals(orderListBean.getStatus())){
			v.status.setText("反馈中");
		}else if("3".equals(orderListBean.getStatus())){
			v.status.setText("已完成");
		}else if("4".equals(orderListBean.getStatus())){
			v.status.setText("已取消");
		}

		// The resource string is a format pattern whose placeholder receives the demand value.
		String StringDemand = String.format(convertView.getContext().getString(R.string.format_demand ), orderListBean.getDemand());
		v.number.setText(StringDemand);
		String StringRemark = String.format(convertView.getContext().getString(R.string.format_remark ), orderListBean.getRemark());
		v.remark.setText(StringRemark);
		// 持续时间
		if(orderListBean.getDuration()!=""){
			// When a value is skipped, a recycled row keeps the text it already had.
			v.duration.setText(orderListBean.getDuration());
		}
		// 佣金
		if(orderListBean.getCommission()!=""){
			v.commission.setText(orderListBean.getCommission());
		}
		// 加工工序
		if(orderListBean.getProcess()!=""){
			v.process.setText(orderListBean.getProcess());
		}
		
		// A starttime of "0" means no start yet and shows dashes; otherwise the same timestamp is
		// formatted twice, as a two-digit day by "dd" and as year dot month by "yyyy.MM".
		if(!"0".equals(orderListBean.getStarttime())){
			v.starttimeDay.setText(DateUtils.timeStamp2Date(orderListBean.getStarttime(), "dd"));//开始时间
		}else{
			v.starttimeDay.setText("-");
		}
		if(!"0".equals(orderListBean.getStarttime())){
			v.starttimeYear.setText(DateUtils.timeStamp2Date(orderListBean.getStarttime(),"yyyy.MM"));
		}else{
			v.starttimeYear.setText("---");
		}

		v.item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.putExtra("id",orderListBean.getId());
				intent.putExtra("workorderid",orderListBean.getWorkorderid());
				intent.putExtra("status",orderListBean.getStatus());
				intent.setClass(mContext, OrderDetailedActivity.class);
				// The new-task flag lets startActivity succeed even when mContext is not an
				// Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		});


		// 确认完成
		v.btnSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog(mContext).builder() 
				.setMsg("是否确定完成工序?")
				.setPositiveButton("确认完成", new View.OnClickListener() { 
					@Override 
					public void onClick(View v) { 
						// Token and uid are read at confirm time, so a login that happened after
						// binding is picked up.
						mSharedPreferences=mContext.getSharedPreferences("Config", Context.MODE_PRIVATE);
						String token = mSharedPreferences.getString("token", "");
						String uid = mSharedPreferences.getString("uid", "");
						final Map<String, String> map1=new HashMap<String, String>();
						map1.put("token", token);
						map1.put("uid", uid);
						map1.put("id", orderListBean.getId());
						try {
							// The post runs synchronously inside the click handler, and its raw
							// response string is parsed by Gson into InfoBean.
							String jsonObject=HttpUtils.post(AppManager.getOldApi()+"/complete-process", map1);
							System.out.println("确认完成返回值============="+jsonObject);
							InfoBean entity = new Gson().fromJson(jsonObject, InfoBean.class);
							// The code is compared without case, so "success" counts too; any
							// exception from the post or the parse lands in the catch below and
							// the row stays.
							boolean b = "SUCCESS".equalsIgnoreCase(entity.getCode());
							// position is the index captured when the row was bound. The row is
							// dropped from the list only once the server has completed it.
							if(b){
								data.remove(position);
								refreshData(data);
							}
						} catch (Exception e) {
							e.printStackTrace();
							
						}

					} 
				})
				.setNegativeButton("取消", new View.OnClickListener() { 
					// The negative button does nothing of its own.
					@Override 
					public void onClick(View v) { 
					} 
				}).show();
			}
		});
		
		return convertView;
	}
	/**
	 * Caches a row's child views once per inflated view.
	 */
	public  static class ViewHolder{
		public RelativeLayout item;
		public LinearLayout detailDisplay;
		public RelativeLayout dateDisplay;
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
	}

	public void setFlagBusy(boolean flagBusy) {
		
	}
}
