/*
 * Carries a gauge's settings: the field it measures, each bound given either as a statistics field
 * or as a fixed number, and two display switches.
 */
package com.dravovel.pojo.component;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

@ApiModel("仪表盘参数")
@Data
public class GaugeOptions {

    @ApiModelProperty("统计字段")
    DiagramYAxisField statisticsField;

    @ApiModelProperty("最小值统计字段")
    DiagramYAxisField minStatisticsField;

    @ApiModelProperty("最小值")
    BigDecimal minValue;

    @ApiModelProperty("最大值统计字段")
    DiagramYAxisField maxStatisticsField;

    @ApiModelProperty("最大值")
    BigDecimal maxValue;

    /**
     * As primitive booleans, these default to false when they are absent from input.
     */
    @ApiModelProperty("显示指针")
    boolean showPointer;

    @ApiModelProperty("显示进度")
    boolean showProgress;
}
