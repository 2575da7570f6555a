/*
 * Dimension side of a chart: the list of fields the data is grouped by.
 */
package com.dravovel.pojo.component;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel("图表X轴(维度)")
@Data
public class DiagramXAxis {

    @ApiModelProperty("维度字段")
    List<DiagramXAxisField> fields;

}
