/*
 * Configures backfill for a reference field: items map main-record fields, while each detail rule
 * maps fields between a source and a target detail entity.
 */
package com.dravovel.pojo.layout;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel(value = "布局引用字段回填")
@Data
public class LayoutFieldBackfillRule {

    @ApiModelProperty(value = "主表字段")
    List<LayoutFieldBackfillItem> items;

    @ApiModelProperty(value = "明细表规则")
    List<LayoutFieldBackfillDetailRule> detailRules;
}
