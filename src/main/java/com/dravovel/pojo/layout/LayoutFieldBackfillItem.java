/*
 * Pairs a source field with the target field it backfills, plus a script string that the model
 * labels as a script result.
 */
package com.dravovel.pojo.layout;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel(value = "布局引用字段回填")
@Data
public class LayoutFieldBackfillItem {

    @ApiModelProperty(value = "源字段")
    String sourceField;

    @ApiModelProperty(value = "目标字段")
    String targetField;

    @ApiModelProperty(value = "脚本结果")
    String script;
}
