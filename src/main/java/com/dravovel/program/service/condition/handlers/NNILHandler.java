/*
 * Renders the NNIL operator as an `is not null` test on the item's field. Unlike the date
 * handlers, it appends the field name as it is, without the brace wrapping.
 */
package com.dravovel.program.service.condition.handlers;

import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;

import org.springframework.stereotype.Service;

/**
 * 非空
 */
@Service
public class NNILHandler implements ConditionOperatorHandler {
    @Override
    public String handle(String entityName, ConditionItem conditionItem) {
        return conditionItem.getField() + " is not null";
    }

    @Override
    public Operator getOperator() {
        return Operator.NNIL;
    }
}
