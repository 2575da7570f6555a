/*
 * Measure side of a chart: the list of fields that are aggregated as chart values.
 */
package com.dravovel.pojo.component;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel("图表Y轴(指标)")
@Data
public class DiagramYAxis {

    @ApiModelProperty("指标字段")
    List<DiagramYAxisField> fields;

}
