package com.dravovel.program.service.condition.handlers;

import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;

public interface ConditionOperatorHandler {

    /**
     * 处理 operator
     *
     * @param conditionItem 条件项
     * @return String SQL
     */
    String handle(String entityName, ConditionItem conditionItem);

    /**
     * 返回本处理器能处理的运算符
     *
     * @return Operator
     */
    Operator getOperator();
}
