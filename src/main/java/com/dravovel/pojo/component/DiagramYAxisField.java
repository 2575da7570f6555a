/*
 * One measure of a chart: a field plus the name of the StatisticalMethod used to aggregate it.
 */
package com.dravovel.pojo.component;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("指标字段")
@Data
public class DiagramYAxisField {

    @ApiModelProperty("字段名")
    String field;

    @ApiModelProperty("统计方式, StatisticalMethod 的 name")
    String statisticalMethod;

}
