/*
 * Holds a scan result: a result code plus a process name and its id, as Strings.
 */
package com.seltavia.staffs.bean;

/**
 * 扫码查询工单、添加工序的返回结果
 */
public class ScanBean {

	private String code;
	private String process;
	private String processid;

	public String getCode() {
		return code;
	}

	public String getProcess() {
		return process;
	}

	public String getProcessid() {
		return processid;
	}
}
