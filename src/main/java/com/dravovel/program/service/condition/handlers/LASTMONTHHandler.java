/*
 * Renders the LASTMONTH operator. It matches values whose month and year both equal those of
 * CURDATE() minus one month, so in January it matches December of the previous year.
 */
package com.dravovel.program.service.condition.handlers;

import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;

import org.springframework.stereotype.Service;

@Service
public class LASTMONTHHandler implements ConditionOperatorHandler {
    @Override
    public String handle(String entityName, ConditionItem conditionItem) {
        return String.format("{MONTH({{%s}}) = MONTH(DATE_SUB(CURDATE(), INTERVAL 1 MONTH)) AND YEAR({{%s}}) = YEAR(DATE_SUB(CURDATE(), INTERVAL 1 MONTH))}",
                conditionItem.getField(), conditionItem.getField());
    }

    @Override
    public Operator getOperator() {
        return Operator.LASTMONTH;
    }
}
