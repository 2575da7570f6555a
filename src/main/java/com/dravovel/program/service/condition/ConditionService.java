/*
 * Turns a nested condition tree, given as a `ConditionEntry` or as JSON parsed with fastjson, into
 * one SQL boolean expression string. The group-level `parse` wraps each group in parentheses and
 * starts it with a neutral term. It then joins each leaf item, and then each nested group, with
 * the group's type word, recursing into the nested groups. Each leaf item is rendered by the
 * handler that the injected factory returns for the item's operator.
 */
package com.dravovel.program.service.condition;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSON;
import com.dravovel.pojo.condition.ConditionEntry;
import com.dravovel.pojo.condition.ConditionItem;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConditionService {

    private static final Logger log = LoggerFactory.getLogger(ConditionService.class);

    /**
     * The item-level `parse` relies on this factory to map each operator to its handler.
     */
    @Autowired
    ConditionOperatorHandlerFactory factory;

    /**
     * 将条件入口解析成 SQL
     *
     * @param conditionEntryJson 通过 JSON 提供条件入口
     * @return String SQL
     */
    public String parse(String entityName, String conditionEntryJson) {

        // The parsed entry then follows the same null and empty rules as the object overload.
        return parse(entityName, JSON.parseObject(conditionEntryJson, ConditionEntry.class));
    }

    /**
     * 将条件入口解析成 SQL
     *
     * @param entityName     限定的实体名称
     * @param conditionEntry 条件入口
     * @return String SQL
     */
    public String parse(String entityName, ConditionEntry conditionEntry) {

        // A missing entry means no restriction, so the always-true `1=1` is returned and callers
        // can still embed the result in a WHERE clause.
        if (conditionEntry == null) {
            return "1=1";
        }
        String type = conditionEntry.getType();

        // Null lists become empty lists, so the emptiness check and the `forEach` calls below need
        // no null checks.
        List<ConditionItem> conditionItems = Optional.ofNullable(conditionEntry.getConditionItems()).orElse(Collections.emptyList());
        List<ConditionEntry> conditionEntries;
        conditionEntries = Optional.ofNullable(conditionEntry.getConditionEntries()).orElse(Collections.emptyList());

        // This check runs before the type is validated, so an empty group with an unknown type
        // returns `1=1` instead of throwing.
        if (CollUtil.isEmpty(conditionItems) && CollUtil.isEmpty(conditionEntries)) {
            return "1=1";
        }

        StringBuilder sql = new StringBuilder("(");
        // The seed is the neutral term for the operator: AND with items a and b gives "(1=1 AND a
        // AND b)", and OR gives "(1=2 OR a OR b)".
        if ("AND".equalsIgnoreCase(type)) {
            sql.append("1=1");
        } else if ("OR".equalsIgnoreCase(type)) {
            sql.append("1=2");
        } else {
            throw new UnsupportedOperationException("Unknown condition entry type," + type);
        }

        // The type word is appended exactly as given, so "and" stays lowercase. All items come
        // before any nested group.
        conditionItems.forEach(conditionItem -> sql.append(" ").append(type).append(" ").append(parse(entityName, conditionItem)));

        // A nested group comes back parenthesised, or as `1=1` when it is empty.
        conditionEntries.forEach(group -> sql.append(" ").append(type).append(" ").append(parse(entityName, group)));

        sql.append(")");

        return sql.toString();
    }

    /**
     * 将条件项目解析成 SQL
     *
     * @param conditionItem  条件项
     * @return String SQL
     */
    public String parse(String entityName, ConditionItem conditionItem) {

        return factory.get(conditionItem.getOperator()).handle(entityName, conditionItem);
    }
}
