/*
 * Single filter condition comparing one field through an operator with a value; it is Serializable
 * with a fixed serialVersionUID, so serialized forms keep matching while the fields stay
 * compatible.
 */
package com.dravovel.pojo.condition;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.io.Serializable;

/**
 * 条件项
 *
 */
@ApiModel("条件项")
@Data
public class ConditionItem implements Serializable {

	private static final long serialVersionUID = 1L;

	@ApiModelProperty("字段名")
	private String field;

	@ApiModelProperty("操作符")
	private Operator operator;

	/**
	 * 值, 引用多选字段为列表
	 */
	@ApiModelProperty("值")
	private Object value;

}
