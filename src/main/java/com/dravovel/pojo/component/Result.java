/*
 * Chart data held as x-axis labels plus y-axis value lists; the getters keep camel-case JSON names
 * that Jackson would otherwise lowercase to xaxisItems.
 */
package com.dravovel.pojo.component;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
public class Result {

    List<String> xAxisItems;
    List<YAxisValue> yAxisValues;

    @JsonProperty("xAxisItems")
    public List<String> getXAxisItems() {
        return xAxisItems;
    }

    @JsonProperty("yAxisValues")
    public List<YAxisValue> getYAxisValues() {
        return yAxisValues;
    }

}
