/*
 * Settings for a grid component, holding the columns to display with their labels, types and
 * widths.
 */
package com.dravovel.pojo.component;

import com.dravovel.pojo.GridColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel("表格组件参数")
@Data
public class GridOptions {

    @ApiModelProperty("列显示")
    List<GridColumn> columns;

}
