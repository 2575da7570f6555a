/*
 * Executor kinds with Swagger labels; each constant's name is the registry key that is matched
 * against the eventType column of executor rows.
 */
package com.dravovel.program.service.executor;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("事件类型")
public enum EventType {

    @ApiModelProperty("字段赋值")
    FIELD_ASSIGNMENT,
    @ApiModelProperty("统计回填")
    STATISTICAL_BACK_FILLING,
    @ApiModelProperty("创建记录")
    CREATE_RECORD,
    @ApiModelProperty("分配记录")
    ASSIGN_RECORD,
    @ApiModelProperty("通知")
    NOTIFICATION,
    @ApiModelProperty("字段匹配")
    FIELD_MATCHING

}
