/*
 * Groups the settings for one file import: target entity name, column-to-field mappings and a
 * repeat-handling option. Lombok supplies the accessors.
 */
package com.dravovel.pojo.dataimport;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;

/**
 * @description 文件导入配置
 */
@ApiModel(description = "文件导入配置")
@Data
public class ImportedOption {

	@ApiModelProperty("实体名")
	String entity;

	@ApiModelProperty("字段映射")
	List<ImportedMapping> mappings;

	@ApiModelProperty("重复处理")
	ImportedRepeatOption repeatOption;

}
