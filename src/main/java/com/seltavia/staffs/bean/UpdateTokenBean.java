package com.seltavia.staffs.bean;

/**
 * 更新 token 的返回结果
 */
public class UpdateTokenBean {

	private String code;

	public String getCode() {
		return code;
	}
}
