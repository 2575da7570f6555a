/*
 * Request for a batch update of one field. BatchUpdateProcessTask updates the listed ids when they
 * are non-empty, otherwise the records matching conditionEntry, and runs value as a script when
 * type is SCRIPT.
 */
package com.dravovel.pojo.batchupdate;

import com.dravovel.enums.BatchUpdateType;
import com.dravovel.pojo.condition.ConditionEntry;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel("批量更新参数")
@Data
public class BatchUpParams {

    @ApiModelProperty("实体名")
    String entity;

    @ApiModelProperty("选中的记录ID, 为空时更新满足条件的记录")
    List<String> ids;

    @ApiModelProperty("条件, 为空时更新全部记录")
    ConditionEntry conditionEntry;

    @ApiModelProperty("批量方式")
    BatchUpdateType type;

    @ApiModelProperty("更新字段")
    String field;

    @ApiModelProperty("值, 批量方式为计算时是脚本")
    Object value;

    @ApiModelProperty("是否后台执行")
    boolean backgroundExecution;

}
