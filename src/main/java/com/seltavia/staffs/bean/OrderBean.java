/*
 * Holds an order list response made of a result code and a list of process entries. Each entry
 * links a process to its work order through workorderid and number. All server values are
 * read-only Strings. checked is the only field with a setter, so a list screen can remember a
 * selection for each entry.
 */
package com.seltavia.staffs.bean;

import java.util.List;

/**
 * 工单列表（进行中、反馈中、已完成、已取消、搜索结果）
 */
public class OrderBean {

	private String code;
	private List<OrderListBean> data;

	public String getCode() {
		return code;
	}

	public List<OrderListBean> getData() {
		return data;
	}

	/** 一道工单工序；checked 只在本地记录是否勾选 */
	public static class OrderListBean {
		private String id;
		private String workorderid;
		private String number;
		private String duration;
		private String commission;
		private String process;
		private String starttime;
		private String status;
		private String demand;
		private String remark;
		/**
		 * As a primitive boolean it starts false, so a freshly loaded list has nothing checked.
		 */
		private boolean checked;

		public String getId() {
			return id;
		}

		public String getWorkorderid() {
			return workorderid;
		}

		public String getNumber() {
			return number;
		}

		public String getDuration() {
			return duration;
		}

		public String getCommission() {
			return commission;
		}

		public String getProcess() {
			return process;
		}

		public String getStarttime() {
			return starttime;
		}

		public String getStatus() {
			return status;
		}

		public String getDemand() {
			return demand;
		}

		public String getRemark() {
			return remark;
		}

		public boolean isChecked() {
			return checked;
		}

		public void setChecked(boolean checked) {
			this.checked = checked;
		}
	}
}
