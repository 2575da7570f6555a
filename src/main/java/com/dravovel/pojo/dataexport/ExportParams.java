/*
 * Carries one data export request: the entity to export, the output file name, and its query
 * parameters.
 */
package com.dravovel.pojo.dataexport;

import com.dravovel.pojo.QueryParam;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel("数据导出参数")
@Data
public class ExportParams {

	@ApiModelProperty("实体名")
	String entityName;

	@ApiModelProperty("文件名")
	String fileName;

	@ApiModelProperty("查询参数")
	QueryParam queryParam;
}
