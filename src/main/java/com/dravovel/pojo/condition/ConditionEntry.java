/*
 * Describes a condition as a tree. Each node holds a relation type string that joins its own
 * items, a list of condition items, and nested groups of the same type, so groups can nest to any
 * depth.
 */
package com.dravovel.pojo.condition;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 条件
 *
 */
@ApiModel("条件")
@Data
public class ConditionEntry implements Serializable {

	private static final long serialVersionUID = 1416730600079982562L;

	/**
	 * 当前ConditionEntry中条件项之间的关系
	 */
	private String type;

	/**
	 * 条件项列表
	 */
	@ApiModelProperty("条件项")
	private List<ConditionItem> conditionItems;

	/**
	 * 条件组列表
	 */
	@ApiModelProperty("条件组")
	private List<ConditionEntry> conditionEntries;

}
