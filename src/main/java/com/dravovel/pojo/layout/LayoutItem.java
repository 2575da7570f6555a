/*
 * One layout entry with a width, stored in the length field, and slots for a field and a divider,
 * each null until set.
 */
package com.dravovel.pojo.layout;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel(value = "布局项")
@Data
public class LayoutItem {

    @ApiModelProperty(value = "宽度")
    int length;

    @ApiModelProperty(value = "字段")
    LayoutField field;

    @ApiModelProperty(value = "分割线")
    LayoutDivider divider;
}
