/*
 * Renders the YESTERDAY operator by truncating the field to its date and comparing it with
 * CURDATE() minus one day. DATE_SUB carries across month and year boundaries.
 */
package com.dravovel.program.service.condition.handlers;

import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;

import org.springframework.stereotype.Service;

@Service
public class YESTERDAYHandler implements ConditionOperatorHandler {


    @Override
    public String handle(String entityName, ConditionItem conditionItem) {
        return "{DATE({{" + conditionItem.getField() + "}}) = DATE_SUB(CURDATE(), INTERVAL 1 DAY)}";
    }

    @Override
    public Operator getOperator() {
        return Operator.YESTERDAY;
    }
}
