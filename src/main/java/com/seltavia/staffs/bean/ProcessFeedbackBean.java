/*
 * Holds the feedback list for one process: a result code and entries that pair each feedback text
 * and time with a reply text and reply time, all as Strings.
 */
package com.seltavia.staffs.bean;

import java.util.List;

/**
 * 工序的反馈列表
 */
public class ProcessFeedbackBean {

	private String code;
	private List<DataBean> data;

	public String getCode() {
		return code;
	}

	public List<DataBean> getData() {
		return data;
	}

	/** 一条反馈 */
	public static class DataBean {
		private String id;
		private String feedback;
		private String feedbacktime;
		private String reply;
		private String replytime;

		public String getId() {
			return id;
		}

		public String getFeedback() {
			return feedback;
		}

		public String getFeedbacktime() {
			return feedbacktime;
		}

		public String getReply() {
			return reply;
		}

		public String getReplytime() {
			return replytime;
		}
	}
}
