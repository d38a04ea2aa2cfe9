/*
 * Holds one name-value row of a work order. It is Serializable so it can be written as part of
 * OrderDetailedBean's unilateral list.
 */
package com.seltavia.staffs.bean;

import java.io.Serializable;

/**
 * 工单的一行单边信息
 */
public class UnilateralBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
