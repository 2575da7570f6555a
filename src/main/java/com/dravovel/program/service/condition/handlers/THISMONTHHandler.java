/*
 * Renders the THISMONTH operator by formatting both the field and CURDATE() as year-month text and
 * comparing them. The same month in another year therefore does not match.
 */
package com.dravovel.program.service.condition.handlers;

import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;

import org.springframework.stereotype.Service;

@Service
public class THISMONTHHandler implements ConditionOperatorHandler {

    @Override
    public String handle(String entityName, ConditionItem conditionItem) {
        return "{DATE_FORMAT({{" + conditionItem.getField() + "}}, '%Y-%m') = DATE_FORMAT(CURDATE(), '%Y-%m')}";
    }

    @Override
    public Operator getOperator() {
        return Operator.THISMONTH;
    }
}
