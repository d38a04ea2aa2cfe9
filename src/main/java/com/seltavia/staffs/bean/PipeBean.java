/*
 * Holds a work order's pipe data: a name, a style and a list of name-value specifications. The
 * class and its nested PipeSpes are Serializable, so they can be written inside an
 * OrderDetailedBean.
 */
package com.seltavia.staffs.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 工单的管材信息
 */
public class PipeBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pipeName;
	private String pipeStyle;
	/**
	 * These field names are camelCase, unlike the lowercase names in the other beans.
	 */
	private List<PipeSpes> pipeSpesArr;

	public String getPipeName() {
		return pipeName;
	}

	public String getPipeStyle() {
		return pipeStyle;
	}

	public List<PipeSpes> getPipeSpesArr() {
		return pipeSpesArr;
	}

	/** 一项管材规格，如 外径 110mm */
	public static class PipeSpes implements Serializable {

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
}
