/*
 * Renders the THISYEAR operator by formatting both the field and CURDATE() as four-digit year text
 * and comparing them. Any date within the current year matches.
 */
package com.dravovel.program.service.condition.handlers;

import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;

import org.springframework.stereotype.Service;

@Service
public class THISYEARHandler implements ConditionOperatorHandler {

    @Override
    public String handle(String entityName, ConditionItem conditionItem) {
        return "{DATE_FORMAT({{" + conditionItem.getField() + "}}, '%Y') = DATE_FORMAT(CURDATE(), '%Y')}";
    }

    @Override
    public Operator getOperator() {
        return Operator.THISYEAR;
    }
}
