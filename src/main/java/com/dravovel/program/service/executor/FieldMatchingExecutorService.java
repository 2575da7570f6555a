/*
 * Recomputes values on target-entity records that share link-field values with a changed source
 * record. Each rule copies a value directly, aggregates source rows with the same link values
 * through SQL, or runs an Aviator script over those rows. The results are then written to every
 * matching target record. This runs once for the record's previous state, when one exists, and
 * once for its current stored state.
 */
package com.dravovel.program.service.executor;

import com.alibaba.fastjson2.JSON;
import com.dravovel.exception.LinkerApplicationException;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.component.StatisticalMethod;
import com.dravovel.pojo.condition.ConditionEntry;
import com.dravovel.util.AviatorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class FieldMatchingExecutorService
        extends AbstractExecutorService<FieldMatchingExecutorContent> {


    /**
     * Running against the original record too means targets that matched the old link values are
     * also recomputed.
     */
    @Override
    void doExecute(Record sourceRecord, FieldMatchingExecutorContent eventExecutorContent) {
        Record originalRecord = sourceRecord.getOriginalRecord();
        if (originalRecord != null) {
            executeForRecord(originalRecord, eventExecutorContent);
        }
        Record completeRecord = linkerDB.find(sourceRecord.id());
        if (completeRecord != null) { // 删除时记录已不存在
            executeForRecord(completeRecord, eventExecutorContent);
        }
    }

    /**
     * Builds every rule's value first and only then writes them, so each target record is saved
     * once per call.
     */
    private void executeForRecord(Record sourceRecord, FieldMatchingExecutorContent eventExecutorContent) {


        List<FieldMappingItem> fields = eventExecutorContent.fields;

        // Without link fields the target query would be only "where 1=1" and match every target
        // record, so this is rejected.
        if (fields == null || fields.isEmpty()) {
            throw new LinkerApplicationException("字段匹配事件执行器配置错误");
        }

        List<Record> targetRecords = findTargetRecords(sourceRecord, eventExecutorContent);

        Map<String, Object> targetValues = new HashMap<>();
        List<FieldMatchingItem> rules = eventExecutorContent.getRules();

        for (FieldMatchingItem rule : rules) {
            List<Object> sourceValues = new ArrayList<>();
            String sourceField = rule.getSourceField();
            StatisticalMethod method = rule.getMethod();
            // VALUE skips the query and takes the field straight from this record.
            if (method == StatisticalMethod.VALUE) {

                targetValues.put(rule.targetField, sourceRecord.get(sourceField));
                continue;
            }

            // With a method named sum, field amount and entity Order, this gives "select
            // sum(amount) from Order where 1=1".
            StringBuilder sb = new StringBuilder(String.format("select %s(%s) from %s where 1=1 ", method.getName(), sourceField, sourceRecord.getEntity().getName()));

            if (method == StatisticalMethod.SCRIPT) {
                // SCRIPT replaces the aggregate with a row query, because the script is given the
                // records themselves.
                sb = new StringBuilder(String.format("select &* from %s where 1=1 ", sourceRecord.getEntity().getName()));
            }

            // Limits source rows to those sharing this record's link values. For example,
            // customerId 7 appends " AND customerId=?" and binds 7.
            for (FieldMappingItem fieldMappingItem : fields) {
                sb.append(" AND ");
                Object value = sourceRecord.get(fieldMappingItem.sourceField);
                // A null value needs "is null", since "= ?" bound to null matches no row in SQL.
                if (value == null) {
                    sb.append(fieldMappingItem.sourceField).append(" is null");
                } else {
                    sb.append(fieldMappingItem.sourceField).append("=").append("?");
                    sourceValues.add(value);
                }
            }

            ConditionEntry condition = rule.getCondition();
            if (condition != null) {
                sb.append(" AND (").append(conditionService.parse(sourceRecord.getEntity().getName(), condition)).append(")");
            }

            // Newest first, so records.get(0) is the most recently updated row.
            sb.append(" order by updatedTime desc ");

            if (method == StatisticalMethod.SCRIPT) {
                List<Record> records = linkerDB.records(sb.toString(), sourceValues.toArray());
                HashMap<String, Object> params = new HashMap<>();
                //如果records记录为空且是脚本方式 则 默认置空
                if (records.isEmpty()) {
                    targetValues.put(rule.targetField, null);
                } else {
                    // The script sees the data of all matching rows plus the newest row on its
                    // own.
                    params.put("__RECORDS", records.stream().map(Record::getData).collect(Collectors.toList()));
                    params.put("__CURRENT_RECORD", records.get(0).getData());
                    targetValues.put(rule.targetField, AviatorUtil.execute(rule.script, params));
                }

                continue;
            }

            List<Object[]> result = linkerDB.queryNoPermission(sb.toString(), sourceValues.toArray()).arrays();

            // The aggregate query returns one row and one column, which holds the computed value.
            targetValues.put(rule.targetField, result.get(0)[0]);
        }

        // All targets get the same values. With no matching target record, nothing is written.
        targetRecords.forEach(targetRecord -> {
            targetValues.forEach(targetRecord::set);
            entityService.createOrUpdate(targetRecord, eventExecutorContent.getEventID());
        });
    }


    /**
     * Reads each link value from the source record's sourceField and compares it with the
     * targetField column of the target entity.
     */
    private List<Record> findTargetRecords(Record sourceRecord, FieldMatchingExecutorContent eventExecutorContent) {

        String targetEntity = eventExecutorContent.targetEntity;

        List<Object> values = new ArrayList<>();

        StringBuilder sb = new StringBuilder("select * from ").append(targetEntity).append(" where 1=1 ");
        eventExecutorContent.fields.forEach(fieldMappingItem -> {
            sb.append(" AND ");
            Object value = sourceRecord.get(fieldMappingItem.sourceField);
            if (value == null) {
                sb.append(fieldMappingItem.targetField).append(" is null");
            } else {
                sb.append(fieldMappingItem.targetField).append("=").append("?");
                values.add(value);
            }
        });

        return linkerDB.records(sb.toString(), values.toArray());
    }

    @Override
    FieldMatchingExecutorContent getEventExecutorContent(String content) {

        // Parsed with fastjson2 into the field-matching settings.
        return JSON.parseObject(content, FieldMatchingExecutorContent.class);
    }

    @Override
    public EventType getEventType() {
        return EventType.FIELD_MATCHING;
    }

    /**
     * Accepts every timing.
     */
    @Override
    public boolean support(EventTiming eventTiming) {
        return true;
    }
}
