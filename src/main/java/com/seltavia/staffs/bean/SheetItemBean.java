/*
 * Holds a display name and an integer id for one choice. Both are fixed by the constructor and
 * have no setters.
 */
package com.seltavia.staffs.bean;

/**
 * 选择列表中的一项（名称和编号）
 */
public class SheetItemBean {

	private String name;
	private int id;

	public SheetItemBean(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}
}
