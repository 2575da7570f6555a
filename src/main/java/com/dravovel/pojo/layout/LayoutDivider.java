/*
 * Divider inside a layout, carrying only the title shown on it.
 */
package com.dravovel.pojo.layout;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel(value = "布局分割线")
@Data
public class LayoutDivider {

    @ApiModelProperty(value = "标题")
    String label;
}
