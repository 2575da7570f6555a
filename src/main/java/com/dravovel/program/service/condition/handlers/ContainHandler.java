/*
 * Builds a SQL like clause that matches the value anywhere inside the field's text, after checking
 * that the field exists on the entity.
 */
package com.dravovel.program.service.condition.handlers;

import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ContainHandler implements ConditionOperatorHandler {
    @Override
    public String handle(String entityName, ConditionItem conditionItem) {
        // A leading "&" is removed only for the metadata check. The clause below still uses the
        // field as given.
        MetadataHelper.checkAndGetField(entityName, StringUtils.removeStart(conditionItem.getField(), "&"));
        // Example: field name and value abc give name like '%abc%'.
        return conditionItem.getField() + " like " + ConditionOperatorHandler.quote("%" + conditionItem.getValue() + "%");
    }

    @Override
    public Operator getOperator() {
        return Operator.CONTAIN;
    }
}
