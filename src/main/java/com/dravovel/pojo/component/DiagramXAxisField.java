/*
 * One dimension field of a chart, with an optional date grouping (year, quarter, month or day), a
 * sort direction and a cap on the number of entries shown.
 */
package com.dravovel.pojo.component;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("维度字段")
@Data
public class DiagramXAxisField {

    @ApiModelProperty("字段名")
    String field;

    @ApiModelProperty("日期分组 year|quarter|month|day")
    String groupType;

    @ApiModelProperty("排序 asc|desc")
    String orderType;

    @ApiModelProperty("显示条数")
    Integer limit;

}
