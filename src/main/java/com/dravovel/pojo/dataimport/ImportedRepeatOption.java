/*
 * Duplicate handling for file imports: the action taken when an imported row repeats an existing
 * one, and how the fields used for the duplicate check combine.
 */
package com.dravovel.pojo.dataimport;

import com.dravovel.enums.RepeatOptionAction;
import com.dravovel.enums.RepeatOptionOperator;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * @description 文件导入的重复处理
 */
@ApiModel("文件导入的重复处理")
@Data
public class ImportedRepeatOption {

	@ApiModelProperty("重复时的处理")
	RepeatOptionAction action;

	@ApiModelProperty("启用重复处理的字段之间的关系")
	RepeatOptionOperator operator;
}
