/*
 * Holds a result code and a list of banks, each with an id and a name. There are getters only and
 * no setters.
 */
package com.seltavia.staffs.bean;

import java.util.List;

/**
 * 可选的开户银行
 */
public class BankBean {

	private String code;
	private List<DataBean> data;

	public String getCode() {
		return code;
	}

	public List<DataBean> getData() {
		return data;
	}

	/** 一家银行 */
	public static class DataBean {
		private String id;
		private String bank;

		public String getId() {
			return id;
		}

		public String getBank() {
			return bank;
		}
	}
}
