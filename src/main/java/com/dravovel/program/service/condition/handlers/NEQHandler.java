/*
 * Builds a not-equal condition for a field that must exist on the entity. For CITE_LIST fields it
 * negates a chain of json_contains tests and also accepts rows where the field is null. Other
 * fields get a quoted <> comparison.
 */
package com.dravovel.program.service.condition.handlers;

import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.FieldTypeManage;
import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class NEQHandler implements ConditionOperatorHandler {
    @Override
    public String handle(String entityName, ConditionItem conditionItem) {

        Entity entity = MetadataHelper.checkAndGetEntity(entityName);
        String itemField = conditionItem.getField();
        Field field = MetadataHelper.checkAndGetField(entity, itemField);
        Object value = conditionItem.getValue();

        if (field.getFieldType() == FieldTypeManage.CITE_LIST) {

            // For this field type the value is cast to a List; any other type throws
            // ClassCastException.
            List<?> arrayValue = (List<?>) value;

            if (arrayValue.isEmpty()) {
                // An empty list is the negation of the equality case and matches any row where the
                // column has a value.
                return itemField + " is not null";
            }

            /*
             * 字段无值时认为符合条件
             */
            StringBuilder query = new StringBuilder("({not (1=1 ");
            // Each item is quoted as given. Example: items a and b give ({not (1=1  and
            // json_contains({{f}}, 'a') and json_contains({{f}}, 'b'))} or f is null), so a row is
            // excluded only when it contains every item.
            for (Object o : arrayValue) {
                query.append(" and json_contains({{")
                        .append(itemField)
                        .append("}}, ")
                        .append(ConditionOperatorHandler.quote(o))
                        .append(")");
            }

            // Closes the not group and its braces, then adds the null branch.
            query.append(")} or ").append(itemField).append(" is null)");

            return query.toString();
        }

        // Example: field f and value x give f<>'x'.
        return itemField + "<>" + ConditionOperatorHandler.quote(value);
    }

    @Override
    public Operator getOperator() {
        return Operator.NEQ;
    }
}
