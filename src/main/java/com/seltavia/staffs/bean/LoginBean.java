/*
 * Holds a login response in six String fields: result code, id, name, token, phone and avatar.
 * There are getters only, and any unset field stays null.
 */
package com.seltavia.staffs.bean;

/**
 * 登录的返回结果
 */
public class LoginBean {

	private String code;
	private String id;
	private String name;
	private String token;
	private String phone;
	private String avatar;

	public String getCode() {
		return code;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getToken() {
		return token;
	}

	public String getPhone() {
		return phone;
	}

	public String getAvatar() {
		return avatar;
	}
}
