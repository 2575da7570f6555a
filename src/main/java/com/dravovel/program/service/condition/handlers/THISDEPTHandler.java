/*
 * Turns a THISDEPT condition into a SQL fragment that compares the field with the current user's
 * department id.
 */
package com.dravovel.program.service.condition.handlers;

import com.dravovel.metadata.manage.ID;
import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;
import com.dravovel.program.cache.UserCache;
import com.dravovel.system.Beans;
import com.dravovel.system.UserContext;

import org.springframework.stereotype.Service;

@Service
public class THISDEPTHandler implements ConditionOperatorHandler {

    @Override
    public String handle(String entityName, ConditionItem conditionItem) {

        ID user = UserContext.getUser();
        if (user == null) {
            // The fragment depends on the current user's department, so it cannot be built without
            // a user.
            throw new IllegalStateException("Current user is null");
        }

        // E.g. field 'dept' and department id 42 give dept='42'; the condition item's own value is
        // not used.
        return conditionItem.getField() + "='" + Beans.get(UserCache.class).getDept(user).getValue() + "'";
    }

    @Override
    public Operator getOperator() {
        return Operator.THISDEPT;
    }
}
