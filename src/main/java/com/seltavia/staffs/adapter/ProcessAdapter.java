/*
 * Binds rows of string-keyed maps, each describing one process step by id, employeeid, commission,
 * process, status, deadline, name, starttime, completiontime and overdue. The uid and token are
 * read once from the "Config" preferences in the constructor and reused for both server calls. A
 * row shows its cancel and complete buttons, its commission and a taller side line only when it
 * belongs to the cached uid and has status "1". Cancel asks for an optional remark in a dialog and
 * calls submitBz, whose success collapses the row's actions in place; complete asks for
 * confirmation and calls submitWc, whose success removes the row.
 */
package com.seltavia.staffs.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltavia.staffs.AppManager;
import com.seltavia.staffs.R;
import com.seltavia.staffs.activity.OrderFragment2;
import com.seltavia.staffs.bean.CodeBean;
import com.seltavia.staffs.util.HttpUtils;
import com.seltavia.staffs.view.AlertDialog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Inflation uses a null parent, and the remark box uses Gravity.LEFT, hence both suppressions.
 */
@SuppressLint({ "InflateParams", "RtlHardcoded" })
public class ProcessAdapter extends BaseAdapter {

	private Context mContext;
	private LinkedList<HashMap<String, Object>> data;
	private String mToken;
	private String mUid;
	private SharedPreferences mSharedPreferences;
	
	// A new OrderFragment2 made with new here, not one taken from the screen; submitBz asks it to
	// reload after a successful cancel.
	private OrderFragment2 fragment2=new OrderFragment2();

	// Preferences are read only here, so a token or uid saved after construction is not seen by
	// this adapter.
	public ProcessAdapter(Context context,
			LinkedList<HashMap<String, Object>> d) {
		mContext = context;
		data = d;
		mSharedPreferences = mContext.getSharedPreferences("Config",
				Context.MODE_PRIVATE);
		mUid = mSharedPreferences.getString("uid", "");
		mToken = mSharedPreferences.getString("token", "");
	}

	public void refreshData(LinkedList<HashMap<String, Object>> d) {
		data = d;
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder v;
		String id;
		String employeeId;
		String commission;
		String process;
		String status;
		String deadline;
		String name;
		String starttime;
		String completiontime;
		String overdue;
		RelativeLayout rl_btn;
		RelativeLayout rl_commission;
		RelativeLayout rl_line_left;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.activity_order_process_item, null);
			v = new ViewHolder();
			v.process = (TextView) convertView
					.findViewById(R.id.tv_order_process_item_process);
			v.commission = (TextView) convertView
					.findViewById(R.id.tv_order_process_item_commission);
			v.status = (TextView) convertView
					.findViewById(R.id.tv_order_process_item_status);
			v.deadline = (TextView) convertView
					.findViewById(R.id.tv_order_process_item_deadline);
			v.name = (TextView) convertView
					.findViewById(R.id.tv_order_process_item_name);
			v.starttime = (TextView) convertView
					.findViewById(R.id.tv_order_process_item_starttime);
			v.completiontime = (TextView) convertView
					.findViewById(R.id.tv_order_process_item_completiontime);
			v.overdue = (TextView) convertView
					.findViewById(R.id.tv_order_process_item_overdue);
			v.rlBtn = (RelativeLayout) convertView
					.findViewById(R.id.rl_order_process_item_btn);
			v.rlLintLeft = (RelativeLayout) convertView
					.findViewById(R.id.rl_line_left);
			v.rlCommission = (RelativeLayout) convertView
					.findViewById(R.id.rl_commission);
			v.btnCancel = (Button) convertView
					.findViewById(R.id.btn_order_process_item_cancel);
			v.btnComplete = (Button) convertView
					.findViewById(R.id.btn_order_process_item_complete);
			convertView.setTag(v);
		} else {
			v = (ViewHolder) convertView.getTag();
		}

		// Each value is cast to String; a key that is absent yields null.
		id = (String) data.get(position).get("id");
		employeeId = (String) data.get(position).get("employeeid");
		commission = (String) data.get(position).get("commission");
		process = (String) data.get(position).get("process");
		status = (String) data.get(position).get("status");
		deadline = (String) data.get(position).get("deadline");
		name = (String) data.get(position).get("name");
		starttime = (String) data.get(position).get("starttime");
		completiontime = (String) data.get(position).get("completiontime");
		overdue = (String) data.get(position).get("overdue");

		// employeeid must be present because equals is called on it, while status is compared from
		// the constant's side, so a missing status just fails the test.
		if (employeeId.equals(mUid) && "1".equals(status)) {

			v.rlBtn.setVisibility(View.VISIBLE);
			v.rlCommission.setVisibility(View.VISIBLE);

			ViewGroup.LayoutParams lp = v.rlLintLeft.getLayoutParams();
			// The side line grows by 70dp (302 against 232) when the button and commission
			// sections are shown; at a density of 2.0, 302dp becomes 604 pixels, cast down to an
			// int.
			lp.height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 302, mContext.getResources()
							.getDisplayMetrics());
			// Setting the params back is what makes the view lay out again with the new height.
			v.rlLintLeft.setLayoutParams(lp);
		} else {
			
			v.rlBtn.setVisibility(View.GONE);
			v.rlCommission.setVisibility(View.GONE);
			ViewGroup.LayoutParams lp = v.rlLintLeft.getLayoutParams();

			lp.height = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 232, mContext.getResources()
							.getDisplayMetrics());
			v.rlLintLeft.setLayoutParams(lp);
			
		}

		// These locals are assigned once and so are effectively final, which lets the cancel
		// handler use them; inside the handlers the parameter named v hides the holder.
		rl_btn=v.rlBtn;
		rl_commission=v.rlCommission;
		rl_line_left=v.rlLintLeft;

		// 0 未开始,1 进行中,2 反馈中,3 已完成,4 已取消
		if ("0".equals(status)) {
			v.status.setText("未开始");
		} else if ("1".equals(status)) {
			v.status.setText("进行中");
		} else if ("2".equals(status)) {
			v.status.setText("反馈中");
		} else if ("3".equals(status)) {
			v.status.setText("已完成");
		} else if ("4".equals(status)) {
			v.status.setText("已取消");
		}

		// 逾期天数
		if (overdue != "") {
			// A skipped value leaves the text a recycled row had before; this holds for each field
			// below tested the same way.
			v.overdue.setText(overdue);
		}

		// 佣金
		if (commission != "") {
			v.commission.setText(commission);
		}

		// 员工姓名
		if (!"".equals(name)) {
			// An empty name shows the same text as the status "0" label.
			v.name.setText(name);
		} else {
			v.name.setText("未开始");
		}

		// 截止时间
		if (deadline != "") {
			v.deadline.setText(deadline);
		}

		// 加工工序
		if (process != "") {
			v.process.setText(process);
		}

		// 开始时间
		if (starttime != "") {
			v.starttime.setText(starttime);
		}

		// 完成时间
		if (completiontime != "") {
			v.completiontime.setText(completiontime);
		}

		// 取消工作
		v.btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The remark box is built in code: 270 pixels tall, margins 30, 30, 30 and 10
				// pixels, left-aligned text.
				final EditText editText = new EditText(mContext);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 270);
				lp.setMargins(30, 30, 30, 10);// 此处可以设置4个参数
				editText.setLayoutParams(lp);
				editText.setBackgroundResource(R.drawable.edit_corner_selector);
				editText.setGravity(Gravity.LEFT);
				editText.setHint("请输入备注内容(可不填)");
				editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				editText.setPadding(10, 10, 10, 10);
				editText.setTextSize(14);

				new AlertDialog(mContext).builder().setView(editText)

				.setPositiveButton("取消工作", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The remark is trimmed and may be empty, which is sent as it is.
						String cancelRemarks = editText.getText().toString()
								.trim();
						System.out.println("取消备注===========" + cancelRemarks);
						// A cancelled row stays in the list; once the server has cancelled it,
						// only its buttons and commission are hidden, and the line shrinks back
						// to 232dp so it matches rows without actions.
						if (submitBz(id, cancelRemarks)) {
							rl_btn.setVisibility(View.GONE);
							rl_commission.setVisibility(View.GONE);
							ViewGroup.LayoutParams lp = rl_line_left
									.getLayoutParams();
							lp.height = (int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 232, mContext
											.getResources().getDisplayMetrics());
							rl_line_left.setLayoutParams(lp);
						}
						// 软键盘隐藏
						InputMethodManager m = (InputMethodManager) mContext
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						m.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					}
				}).setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show();

			}
		});

		// 确认完成
		v.btnComplete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog(mContext).builder().setMsg("是否确定完成工序?")
						.setPositiveButton("确认完成", new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// The row is removed and redrawn once the server has completed
								// it.
								if (submitWc(id)) {
									// position is the index captured when the row was bound.
									data.remove(position);
									refreshData(data);
								}
							}
						}).setNegativeButton("取消", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).show();

			}
		});

		return convertView;
	}

	// Sends the cancel request with the cached token and uid. Only a "SUCCESS" code, compared
	// without case, reloads through fragment2 and answers true; all errors are printed and
	// swallowed.
	public boolean submitBz(String id, String cancelRemarks) {
		Map<String, String> map1 = new HashMap<String, String>();
		map1.put("token", mToken);
		map1.put("uid", mUid);
		map1.put("id", id);
		map1.put("cancelremarks", cancelRemarks);
		try {
			String jsonObject = HttpUtils.post(AppManager.getOldApi()+"/cancel-process",
					map1);
			System.out.println("取消工作返回值=============" + jsonObject);
			CodeBean entity = new Gson().fromJson(jsonObject, CodeBean.class);
			boolean b = "SUCCESS".equalsIgnoreCase(entity.getCode());
			if (b) {
				try {
					// A failing reload is caught here on its own, so the method still returns true
					// once the cancel succeeded.
					fragment2.onInit(mUid, mToken);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return b;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// Sends the complete request with the cached token and uid and answers whether the code was
	// "SUCCESS"; errors are printed and swallowed.
	public boolean submitWc(String id) {
		Map<String, String> map1 = new HashMap<String, String>();
		map1.put("token", mToken);
		map1.put("uid", mUid);
		map1.put("id", id);
		try {
			String jsonObject = HttpUtils.post(AppManager.getOldApi()+"/complete-process",
					map1);
			System.out.println("完成工作返回值=============" + jsonObject);
			CodeBean entity = new Gson().fromJson(jsonObject, CodeBean.class);
			// Comparison ignores case, so a code of "success" also yields true.
			return "SUCCESS".equalsIgnoreCase(entity.getCode());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// rlLintLeft is the side line whose height getView switches between 232dp and 302dp.
	public static class ViewHolder {
		public TextView process;
		public TextView commission;
		public TextView status;
		public TextView deadline;
		public TextView name;
		public TextView starttime;
		public TextView completiontime;
		public TextView overdue;
		public RelativeLayout rlBtn;
		public RelativeLayout rlCommission;
		public RelativeLayout rlLintLeft;

		public Button btnCancel;
		public Button btnComplete;
	}

	public void setFlagBusy(boolean flagBusy) {

	}
}
