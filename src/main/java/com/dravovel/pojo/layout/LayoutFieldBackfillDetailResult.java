/*
 * Holds the backfill output for one detail table: its target detail name and its rows, each row a
 * map of string keys to values.
 */
package com.dravovel.pojo.layout;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;
import java.util.Map;

@ApiModel(value = "引用字段回填的明细结果")
@Data
public class LayoutFieldBackfillDetailResult {

    @ApiModelProperty(value = "目标明细名称")
    String detailName;

    @ApiModelProperty(value = "目标明细数据")
    List<Map<String, Object>> detailData;
}
