/*
 * Lists the aggregation methods a chart field can use, each with a lowercase code and a display
 * label.
 */
package com.dravovel.pojo.component;

import lombok.Getter;

public enum StatisticalMethod {

    COUNT("count", "计数"),
    VALUE("value", "赋值"),
    SUM("sum", "求和"),
    MAX("max", "最大值"),
    MIN("min", "最小值"),
    AVG("avg", "平均值"),
    SCRIPT("script","脚本");

    StatisticalMethod(String name, String label) {
        this.name = name;
        this.label = label;
    }

    final String name;
    @Getter
    final String label;


    /**
     * Returns the lowercase code such as "sum", not the constant name that name() gives.
     */
    public String getName() {
        return name;
    }

}
