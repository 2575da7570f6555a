/*
 * Column display setting for a grid: the field shown, its label, field type and width; width is a
 * primitive int, so it is 0 when absent.
 */
package com.dravovel.pojo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("列显示")
public class GridColumn {

    @ApiModelProperty("字段名")
    String name;

    @ApiModelProperty("显示名")
    String label;

    @ApiModelProperty("字段类型")
    String type;

    @ApiModelProperty("宽度")
    int width;

}
