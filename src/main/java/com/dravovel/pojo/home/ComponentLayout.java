/*
 * Places a component on the home grid by x and y coordinates, width w and height h; PanelComponent
 * fills i with the component's id.
 */
package com.dravovel.pojo.home;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 组件Layout配置
 */
@ApiModel("组件布局")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ComponentLayout {
    @ApiModelProperty("高")
    int h;
    @ApiModelProperty("i")
    String i;
    @ApiModelProperty("宽")
    int w;
    @ApiModelProperty("X坐标")
    int x;
    @ApiModelProperty("Y坐标")
    int y;
}
