/*
 * Collects every ConditionOperatorHandler bean that Spring injects and indexes it by the name of
 * the operator it reports, so callers can fetch the SQL fragment builder for an Operator. init
 * must run after injection and before any get, because get only reads the map that init fills.
 */
package com.dravovel.program.service.condition;

import com.dravovel.pojo.condition.Operator;
import com.dravovel.program.service.condition.handlers.ConditionOperatorHandler;
import com.dravovel.system.exceptions.ConditionParseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConditionOperatorHandlerFactory {

    @Autowired
    List<ConditionOperatorHandler> handlers;

    /**
     * Keyed by Operator.name(). If two handlers report the same operator, the one later in the
     * injected list replaces the earlier one.
     */
    Map<String, ConditionOperatorHandler> handlerMap = new HashMap<>();

    @PostConstruct
    public void init() {

        handlers.forEach(conditionOperatorHandler -> {
            handlerMap.put(conditionOperatorHandler.getOperator().name(), conditionOperatorHandler);
        });
    }

    /**
     * 根据操作符获取处理器
     *
     * @param operator 操作符
     * @return ConditionOperatorHandler
     */
    public ConditionOperatorHandler get(Operator operator) {

        // An operator that no bean claims raises ConditionParseException, so get never returns
        // null.
        ConditionOperatorHandler handler = handlerMap.get(operator.name());
        if (handler == null) {
            throw new ConditionParseException("Unsupported operator, " + operator.name());
        }

        return handler;
    }

}
