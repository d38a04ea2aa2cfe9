/*
 * Holds a work order's process list: a result code and one entry per process. Each entry carries
 * ids, process and employee names, a status, start, deadline and completion times, an overdue
 * value, the employee id and a commission, all as Strings. Nothing here parses dates or flags, so
 * callers compare or convert the strings themselves.
 */
package com.seltavia.staffs.bean;

import java.util.List;

/**
 * 工单的工序列表
 */
public class ProcessBean {

	private String code;
	private List<DataBean> data;

	public String getCode() {
		return code;
	}

	public List<DataBean> getData() {
		return data;
	}

	/** 一道工序 */
	public static class DataBean {
		private String id;
		private String process;
		private String status;
		private String deadline;
		private String name;
		private String completiontime;
		private String starttime;
		private String overdue;
		private String employeeid;
		private String commission;

		public String getId() {
			return id;
		}

		public String getProcess() {
			return process;
		}

		public String getStatus() {
			return status;
		}

		public String getDeadline() {
			return deadline;
		}

		public String getName() {
			return name;
		}

		public String getCompletiontime() {
			return completiontime;
		}

		public String getStarttime() {
			return starttime;
		}

		public String getOverdue() {
			return overdue;
		}

		public String getEmployeeid() {
			return employeeid;
		}

		public String getCommission() {
			return commission;
		}
	}
}
