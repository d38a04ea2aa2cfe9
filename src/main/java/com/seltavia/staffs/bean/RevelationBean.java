/*
 * Holds a revelation list response. Each entry carries the same five keys that RevelationAdapter
 * reads from its row maps: id, revelation, reply, replytime and createtime.
 */
package com.seltavia.staffs.bean;

import java.util.List;

/**
 * 爆料列表
 */
public class RevelationBean {

	private String code;
	private List<DataBean> data;

	public String getCode() {
		return code;
	}

	public List<DataBean> getData() {
		return data;
	}

	/** 一条爆料 */
	public static class DataBean {
		private String id;
		private String revelation;
		private String reply;
		private String replytime;
		private String createtime;

		public String getId() {
			return id;
		}

		public String getRevelation() {
			return revelation;
		}

		public String getReply() {
			return reply;
		}

		public String getReplytime() {
			return replytime;
		}

		public String getCreatetime() {
			return createtime;
		}
	}
}
