/*
 * Settings for a single-number display: the statistics field it shows, whether to group by
 * thousands, and text placed before and after the value.
 */
package com.dravovel.pojo.component;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("数字组件参数")
@Data
public class NumberOptions {

    @ApiModelProperty("统计字段")
    DiagramYAxisField statisticsField;

    @ApiModelProperty("千分位")
    private boolean thousandth;

    @ApiModelProperty("数值前缀")
    private String prefix;

    @ApiModelProperty("数值后缀")
    private String suffix;

}
