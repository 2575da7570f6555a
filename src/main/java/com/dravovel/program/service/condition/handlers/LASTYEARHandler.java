/*
 * Renders the LASTYEAR operator by requiring the field's year to equal the current year minus one.
 * Month and day are ignored, so any date in that year matches.
 */
package com.dravovel.program.service.condition.handlers;

import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;

import org.springframework.stereotype.Service;

@Service
public class LASTYEARHandler implements ConditionOperatorHandler {
    @Override
    public String handle(String entityName, ConditionItem conditionItem) {
        return "{YEAR({{" + conditionItem.getField() + "}}) = YEAR(CURDATE()) - 1}";
    }

    @Override
    public Operator getOperator() {
        return Operator.LASTYEAR;
    }
}
