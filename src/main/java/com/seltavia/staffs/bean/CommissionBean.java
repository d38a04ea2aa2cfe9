/*
 * Holds a commission list response: a result code, three totals for all, settled and unsettled
 * commission, and a list of records. Every value, amounts and times included, is kept as a String,
 * so callers must parse numbers themselves. Each record ties one commission string to an order
 * number and a process, along with status and verify strings and start and completion times.
 */
package com.seltavia.staffs.bean;

import java.util.List;

/**
 * 提成列表及合计
 */
public class CommissionBean {

	private String code;
	private String commission;
	private String settlement;
	private String unsettlement;
	private List<DataBean> data;

	public String getCode() {
		return code;
	}

	public String getCommission() {
		return commission;
	}

	public String getSettlement() {
		return settlement;
	}

	public String getUnsettlement() {
		return unsettlement;
	}

	public List<DataBean> getData() {
		return data;
	}

	/** 一条提成记录 */
	public static class DataBean {
		private String id;
		private String commission;
		private String status;
		private String verify;
		private String number;
		private String starttime;
		private String completiontime;
		private String process;

		public String getId() {
			return id;
		}

		public String getCommission() {
			return commission;
		}

		public String getStatus() {
			return status;
		}

		public String getVerify() {
			return verify;
		}

		public String getNumber() {
			return number;
		}

		public String getStarttime() {
			return starttime;
		}

		public String getCompletiontime() {
			return completiontime;
		}

		public String getProcess() {
			return process;
		}
	}
}
