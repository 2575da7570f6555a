/*
 * Carries the outcome of a backfill: the main record's values as a string-keyed map, and a list of
 * per-detail results, one entry per named detail.
 */
package com.dravovel.pojo.layout;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;
import java.util.Map;

@ApiModel(value = "布局字段回填结果")
@Data
public class LayoutFieldBackfillResult {

    @ApiModelProperty(value = "主记录数据")
    Map<String, Object> mainResult;

    @ApiModelProperty(value = "明细回填结果")
    List<LayoutFieldBackfillDetailResult> detailResult;
}
