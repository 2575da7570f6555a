/*
 * Validation rule on a layout field: the rule type, the rule value and the message shown to the
 * user.
 */
package com.dravovel.pojo.layout;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel(value = "布局字段规则")
@Data
public class LayoutRule {

    @ApiModelProperty(value = "规则类型")
    String type;

    @ApiModelProperty(value = "规则值")
    String value;

    @ApiModelProperty(value = "提示信息")
    String message;
}
