/*
 * Holds a chart's x-axis and y-axis settings and exposes them to JSON under the names xAxis and
 * yAxis.
 */
package com.dravovel.pojo.component;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("图表参数")
@Data
public class DiagramOptions {

    @ApiModelProperty("X轴")
    DiagramXAxis xAxis;

    @ApiModelProperty("Y轴")
    DiagramYAxis yAxis;

    /**
     * Without this name, Jackson would derive "xaxis" from getXAxis, because it lowercases the
     * whole leading capital run.
     */
    @JsonProperty("xAxis")
    public DiagramXAxis getXAxis() {
        return xAxis;
    }

    @JsonProperty("yAxis")
    public DiagramYAxis getYAxis() {
        return yAxis;
    }
}
