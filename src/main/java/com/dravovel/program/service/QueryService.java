/*
 * Runs simple single-entity queries by building a select statement from an entity name, field
 * names and a condition entry. ConditionService turns the entry into the where clause. queryOnlyId
 * looks up the entity's id field and passes it to query.
 */
package com.dravovel.program.service;

import cn.hutool.core.text.CharSequenceUtil;

import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.condition.ConditionEntry;
import com.dravovel.program.service.condition.ConditionService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class QueryService {
    @Resource LinkerDB linkerDB;
    @Resource ConditionService conditionService;

    /**
     * 查单个实体
     *
     * @param entityName 实体名
     * @param conditionEntry 查询条件
     * @param queryFields 要返回的字段名
     * @return 符合条件的记录
     */
    public List<Record> query(String entityName, ConditionEntry conditionEntry, String... queryFields) {
        // For example, query("Account", c, "name", "phone") runs "select name,phone from Account
        // where " followed by the parsed condition.
        return linkerDB.records("select " + CharSequenceUtil.join(",", queryFields) + " from " + entityName + " where " +
                conditionService.parse(entityName, conditionEntry));
    }

    /**
     * 查单个实体，只返回ID字段
     *
     * @param entityName 实体名
     * @param conditionEntry 查询条件
     * @return 符合条件的记录
     */
    public List<Record> queryOnlyId(String entityName, ConditionEntry conditionEntry) {
        // Resolves the entity only to learn the name of its id field.
        Entity entity = MetadataHelper.checkAndGetEntity(entityName);
        return query(entityName, conditionEntry, entity.getIdField().getName());
    }
}
