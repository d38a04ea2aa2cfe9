/*
 * Holds one profile response as fifteen private String fields with getters and no setters: a
 * result code, work-related values, personal details and bank account data. Any field a response
 * leaves unset keeps Java's default of null. A code-only response therefore gives null from every
 * getter except getCode.
 */
package com.seltavia.staffs.bean;

/**
 * 个人信息（也用来读取只看 code 的返回结果）
 */
public class InfoBean {

	private String code;
	private String commission;
	private String underway;
	private String previousprocess;
	private String avatar;
	private String name;
	private String idcardno;
	private String process;
	private String account;
	private String entrytime;
	private String gender;
	private String birthday;
	private String bank;
	private String bankid;
	private String banknumber;

	public String getCode() {
		return code;
	}

	public String getCommission() {
		return commission;
	}

	public String getUnderway() {
		return underway;
	}

	public String getPreviousprocess() {
		return previousprocess;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getName() {
		return name;
	}

	public String getIdcardno() {
		return idcardno;
	}

	public String getProcess() {
		return process;
	}

	public String getAccount() {
		return account;
	}

	public String getEntrytime() {
		return entrytime;
	}

	public String getGender() {
		return gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getBank() {
		return bank;
	}

	public String getBankid() {
		return bankid;
	}

	public String getBanknumber() {
		return banknumber;
	}
}
