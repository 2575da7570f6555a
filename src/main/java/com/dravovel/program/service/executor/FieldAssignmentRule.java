package com.dravovel.program.service.executor;

import lombok.Data;

@Data
class FieldAssignmentRule {

    String field;

    AssignType type;

    /**
     * 值, 赋值方式为 SCRIPT 时是脚本
     */
    String value;
}
