package com.seltavia.staffs.bean;

/**
 * 只带 code 和 msg 的返回结果
 */
public class CodeBean {

	private String code;
	private String msg;

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
