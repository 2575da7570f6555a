/*
 * Describes a field as it appears in a layout, adding a tooltip, layout rules, a disabled flag and
 * a reference-field backfill rule to the inherited field info, with Lombok generating the
 * accessors.
 */
package com.dravovel.pojo.layout;

import com.dravovel.dto.FieldInfoDTO;
import com.dravovel.metadata.manage.field.Field;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel(value = "布局字段")
@Data
public class LayoutField extends FieldInfoDTO {

    public LayoutField() {
    }

    /**
     * The parent copies the field metadata, while the layout-only properties keep their defaults:
     * null, or false for disabled.
     */
    public LayoutField(Field field) {
        super(field);
    }

    @ApiModelProperty(value = "提示词")
    private String tooltip;

    @ApiModelProperty(value = "字段规则")
    private List<LayoutRule> rules;

    @ApiModelProperty(value = "禁用")
    private boolean disabled;

    @ApiModelProperty(value = "引用字段回填规则")
    private LayoutFieldBackfillRule backfillRule;
}
