/*
 * Form layout definition with an id, an alignment, the list of layout items and attached script
 * text.
 */
package com.dravovel.pojo.layout;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel(value = "布局")
@Data
public class Layout {

    @ApiModelProperty(value = "布局ID")
    Long id;

    @ApiModelProperty(value = "对齐方式")
    String align;

    @ApiModelProperty(value = "布局项")
    List<LayoutItem> items;

    @ApiModelProperty(value = "脚本")
    String scripts;
}
