/*
 * Groups the option objects for four kinds of home component: diagram, number, gauge and grid. Any
 * of them may be null. PanelComponent stores the whole object as one JSON string in the record's
 * componentConfig column and parses it back when loading.
 */
package com.dravovel.pojo.home;

import com.dravovel.pojo.component.DiagramOptions;
import com.dravovel.pojo.component.GaugeOptions;
import com.dravovel.pojo.component.GridOptions;
import com.dravovel.pojo.component.NumberOptions;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 组件配置
 */
@ApiModel("组件参数")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class ComponentConfig {
    @ApiModelProperty("图表配置")
    DiagramOptions diagram;
    @ApiModelProperty("数字配置")
    NumberOptions number;
    @ApiModelProperty("仪表盘配置")
    GaugeOptions gauge;
    @ApiModelProperty("表格配置")
    GridOptions grid;
}
