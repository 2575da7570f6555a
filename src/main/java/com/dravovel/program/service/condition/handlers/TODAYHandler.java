/*
 * Renders the TODAY operator. DATE() drops the field's time part, so a value at any time on the
 * current date matches CURDATE().
 */
package com.dravovel.program.service.condition.handlers;

import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;

import org.springframework.stereotype.Service;

@Service
public class TODAYHandler implements ConditionOperatorHandler {

    @Override
    public String handle(String entityName, ConditionItem conditionItem) {
        return "{DATE({{" + conditionItem.getField() + "}}) = DATE(CURDATE())}";
    }

    @Override
    public Operator getOperator() {
        return Operator.TODAY;
    }
}
