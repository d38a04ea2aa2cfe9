/*
 * Holds a message list response: a result code and entries that each have an id, message text and
 * creation time, all as Strings.
 */
package com.seltavia.staffs.bean;

import java.util.List;

/**
 * 消息列表
 */
public class MessageBean {

	private String code;
	private List<DataBean> data;

	public String getCode() {
		return code;
	}

	public List<DataBean> getData() {
		return data;
	}

	/** 一条消息 */
	public static class DataBean {
		private String id;
		private String message;
		private String createtime;

		public String getId() {
			return id;
		}

		public String getMessage() {
			return message;
		}

		public String getCreatetime() {
			return createtime;
		}
	}
}
