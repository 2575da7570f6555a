/*
 * Builds field<=number. number trims the value and writes it through BigDecimal, so " 8 " becomes
 * 8. A non-numeric value throws NumberFormatException, and null gives field<=null.
 */
package com.dravovel.program.service.condition.handlers;

import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;

import org.springframework.stereotype.Service;

@Service
public class LTEQHandler implements ConditionOperatorHandler {

    @Override
    public String handle(String entityName, ConditionItem conditionItem) {
        return conditionItem.getField() + "<=" + ConditionOperatorHandler.number(conditionItem.getValue());
    }

    @Override
    public Operator getOperator() {
        return Operator.LTEQ;
    }
}
