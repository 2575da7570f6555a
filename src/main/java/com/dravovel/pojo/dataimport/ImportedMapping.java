/*
 * Holds one column-to-field mapping for a file import, with Lombok accessors.
 */
package com.dravovel.pojo.dataimport;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.beans.ConstructorProperties;

/**
 * @description 文件导入的映射关系
 */
@ApiModel("文件导入的映射关系")
@Data
public class ImportedMapping {

	@ApiModelProperty("下标")
	int index;

	@ApiModelProperty("字段名")
	String[] fields;

	@ApiModelProperty("是否启用重复处理")
	boolean enableRepeat;

	@ConstructorProperties({"index", "fields", "enableRepeat"})
	public ImportedMapping(int index, String[] fields, boolean enableRepeat) {
		this.index = index;
		// The array is stored by reference, so later changes made by the caller show through.
		this.fields = fields;
		this.enableRepeat = enableRepeat;
	}
}
