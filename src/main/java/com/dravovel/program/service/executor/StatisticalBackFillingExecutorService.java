/*
 * Event executor that recomputes aggregates from a source record's entity into the records it
 * references. For each referenced record, every rule runs an aggregate query over the source
 * entity filtered by the reference field and writes the result into a target field. The referenced
 * record is then saved under this event's id.
 */
package com.dravovel.program.service.executor;

import com.alibaba.fastjson2.JSON;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class StatisticalBackFillingExecutorService
        extends AbstractExecutorService<StatisticalBackFillingExecutorContent> {

    @Override
    void doExecute(Record sourceRecord, StatisticalBackFillingExecutorContent eventExecutorContent) {
        String relateField = eventExecutorContent.getRelateField();

        // 当前引用的记录，更新时还包括原来引用的记录
        Set<ID> citedIds = new LinkedHashSet<>();
        Record originalRecord = sourceRecord.getOriginalRecord();
        if (originalRecord != null) {
            citedIds.add(originalRecord.getId(relateField));
        }
        Record completeRecord = linkerDB.find(sourceRecord.id());
        // The reference is read from the freshly loaded row when it exists, else from the incoming
        // record; the set merges identical old and new references, and null from an empty
        // reference is removed next.
        citedIds.add((completeRecord != null ? completeRecord : sourceRecord).getId(relateField));
        citedIds.remove(null);

        String sourceEntity = sourceRecord.getEntity().getName();
        for (ID citedId : citedIds) {
            Record citedRecord = linkerDB.findForUpdate(citedId);
            if (citedRecord == null) {
                continue;
            }
            for (StatisticalBackFillingItem rule : eventExecutorContent.getRules()) {
                // E.g. method sum, source field amount, entity Order and reference field customer
                // give 'select sum(amount) from Order where customer = ?'.
                String sql = String.format("select %s(%s) from %s where %s = ?",
                        rule.getMethod().getName(), rule.getSourceField(), sourceEntity, relateField);
                List<Object[]> result = linkerDB.queryNoPermission(sql, citedId).arrays();
                citedRecord.set(rule.getTargetField(), result.get(0)[0]);
            }
            entityService.createOrUpdate(citedRecord, eventExecutorContent.getEventID());
        }
    }

    @Override
    StatisticalBackFillingExecutorContent getEventExecutorContent(String content) {
        return JSON.parseObject(content, StatisticalBackFillingExecutorContent.class);
    }

    @Override
    public EventType getEventType() {
        return EventType.STATISTICAL_BACK_FILLING;
    }

    @Override
    public boolean support(EventTiming eventTiming) {
        // Runs at every event timing.
        return true;
    }
}
