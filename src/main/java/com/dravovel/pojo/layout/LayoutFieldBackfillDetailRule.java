/*
 * Maps a source-record detail entity onto a target-record detail entity, with the items giving the
 * field-to-field mappings used when that detail is backfilled.
 */
package com.dravovel.pojo.layout;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel(value = "明细回填设置")
@Data
public class LayoutFieldBackfillDetailRule {

    @ApiModelProperty(value = "源记录明细实体")
    String sourceDetail;

    @ApiModelProperty(value = "目标记录明细实体")
    String targetDetail;

    @ApiModelProperty(value = "明细回填映射")
    List<LayoutFieldBackfillItem> items;
}
