/*
 * Builds an equality condition for a field that must exist on the entity. CITE_LIST fields hold
 * lists, so each item becomes a json_contains test joined with and. Other fields get a quoted
 * equality.
 */
package com.dravovel.program.service.condition.handlers;

import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.FieldTypeManage;
import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class EQHandler implements ConditionOperatorHandler {

    @Override
    public String handle(String entityName, ConditionItem conditionItem) {

        Entity entity = MetadataHelper.checkAndGetEntity(entityName);
        Field field = MetadataHelper.checkAndGetField(entity, conditionItem.getField());
        Object value = conditionItem.getValue();

        if (field.getFieldType() == FieldTypeManage.CITE_LIST) {

            // For this field type the value is cast to a List; any other type throws
            // ClassCastException.
            List<?> arrayValue = (List<?>) value;

            if (arrayValue.isEmpty()) {
                // An empty list matches rows where the column is null.
                return conditionItem.getField() + " is null";
            }

            // The leading 1=1 lets every item append " and ..." the same way. Example: items a and
            // b give (1=1 and {json_contains({{f}}, 'a')} and {json_contains({{f}}, 'b')}), so the
            // row must contain both.
            StringBuilder query = new StringBuilder("(1=1");
            for (Object o : arrayValue) {
                // An item given as a map contributes its "value" entry.
                if (o instanceof Map)
                    o = ((Map<?, ?>) o).get("value");
                query.append(" and {json_contains({{").append(conditionItem.getField()).append("}}, ").append(ConditionOperatorHandler.quote(o)).append(")}");
            }

            query.append(")");

            return query.toString();
        }

        // Every value is quoted as a string, so status and x give status='x', and a null value
        // gives status='null'.
        return conditionItem.getField() + "=" + ConditionOperatorHandler.quote(value);
    }

    @Override
    public Operator getOperator() {
        return Operator.EQ;
    }
}
