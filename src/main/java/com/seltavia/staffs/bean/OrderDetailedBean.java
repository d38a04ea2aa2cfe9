/*
 * Holds a work order's detail response. It implements Serializable so the whole object can be
 * written as one value, for example into an Intent extra. Serialization needs every non-transient
 * field's runtime object to be serializable. PipeBean and UnilateralBean implement Serializable,
 * and the unilateral list must be a serializable List implementation.
 */
package com.seltavia.staffs.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 工单详情
 */
public class OrderDetailedBean implements Serializable {

	/**
	 * The version id is fixed explicitly, so serialized data stays readable only while the field
	 * layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private String number;
	private String createtime;
	private String urgent;
	private String attachment;
	private String demand;
	private String remark;
	private String deliverytime;
	private String style;
	private String spec;
	private String requirement;
	private PipeBean pipe;
	private List<UnilateralBean> unilateral;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getCreatetime() {
		return createtime;
	}

	public String getUrgent() {
		return urgent;
	}

	public String getAttachment() {
		return attachment;
	}

	public String getDemand() {
		return demand;
	}

	public String getRemark() {
		return remark;
	}

	public String getDeliverytime() {
		return deliverytime;
	}

	public String getStyle() {
		return style;
	}

	public String getSpec() {
		return spec;
	}

	public String getRequirement() {
		return requirement;
	}

	public PipeBean getPipe() {
		return pipe;
	}

	public List<UnilateralBean> getUnilateral() {
		return unilateral;
	}
}
