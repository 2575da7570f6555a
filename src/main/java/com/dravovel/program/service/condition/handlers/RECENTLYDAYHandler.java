/*
 * Matches dates strictly after today minus N days. Example: value 7 gives {{{f}} >
 * DATE_SUB(CURRENT_DATE, INTERVAL 7 DAY)}. N goes through number, so non-numeric input throws
 * NumberFormatException.
 */
package com.dravovel.program.service.condition.handlers;

import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;

import org.springframework.stereotype.Service;

@Service
public class RECENTLYDAYHandler implements ConditionOperatorHandler {

    @Override
    public String handle(String entityName, ConditionItem conditionItem) {
        return "{{{" + conditionItem.getField() + "}} > DATE_SUB(CURRENT_DATE, INTERVAL " + ConditionOperatorHandler.number(conditionItem.getValue()) + " DAY)}";
    }

    @Override
    public Operator getOperator() {
        return Operator.RECENTLYDAY;
    }
}
