/*
 * Applies a list of field assignment rules to a record when an event runs, then saves the record
 * once with the event ID. Each rule sets one field to a literal value converted by the field's
 * type, to the result of an Aviator script evaluated against the record ID, or to null. The
 * event's settings arrive as a JSON string that is parsed into the content object.
 */
package com.dravovel.program.service.executor;

import com.alibaba.fastjson2.JSON;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.FieldTypeManage;
import com.dravovel.persistence.manage.Record;
import com.dravovel.program.manager.limitation.RecordUpdateChainTracingRestrictionManager;
import com.dravovel.util.AviatorUtil;
import com.dravovel.util.DateUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FieldAssignmentExecutorService
        extends AbstractExecutorService<FieldAssignmentExecutorContent> {

    private static final Logger log = LoggerFactory.getLogger(FieldAssignmentExecutorService.class);

    @Override
    public EventType getEventType() {
        return EventType.FIELD_ASSIGNMENT;
    }


    @Override
    void doExecute(Record sourceRecord, FieldAssignmentExecutorContent eventExecutorContent) {

        // When the restriction manager reports this record and event pair as already triggered,
        // the method only logs and returns, so no rule runs and nothing is saved.
        if (RecordUpdateChainTracingRestrictionManager.hasTriggered(sourceRecord.id(), eventExecutorContent.getEventID())) {
            log.info("## EVENT EXECUTOR IGNORE ##, RID:{}, EID:{}", sourceRecord.getName() + "#" + sourceRecord.id(), eventExecutorContent.getEventID());
            return;
        }

        // Rules run in list order on the in-memory record, so a later rule for the same field
        // overwrites an earlier one; the record is saved only after every rule has been applied.
        eventExecutorContent.getRules().forEach(rule -> doExecute(sourceRecord, rule));
        entityService.createOrUpdate(sourceRecord, eventExecutorContent.getEventID());
    }

    void doExecute(Record sourceRecord, FieldAssignmentRule rule) {

        String fieldName = rule.getField();
        Field field = sourceRecord.getEntity().getField(fieldName);
        // No default branch, so a rule type outside these three cases leaves the field unchanged.
        switch (rule.type) {
            case VALUE:
                //参数为空 置空字段
                if (StringUtils.isEmpty(rule.getValue())) {
                    sourceRecord.set(fieldName, null);
                } else {
                    Object value = rule.getValue();
                    // CITE and RADIO fields get an ID built from the string, DATE, DATETIME and
                    // TIME fields get the ISO-parsed value, and every other type keeps the raw
                    // rule value.
                    if (field.getFieldType() == FieldTypeManage.CITE ||
                            field.getFieldType() == FieldTypeManage.RADIO) {
                        value = ID.id(String.valueOf(value));
                    } else if (field.getFieldType() == FieldTypeManage.DATE) {
                        value = DateUtil.isoDate(value.toString());
                    } else if (field.getFieldType() == FieldTypeManage.DATETIME) {
                        value = DateUtil.isoDateTime(value.toString());
                    } else if (field.getFieldType() == FieldTypeManage.TIME) {
                        value = DateUtil.isoTime(value.toString());
                    }
                    sourceRecord.set(fieldName, value);
                }
                break;
            case SCRIPT:
                // The script result is stored as returned, with none of the type conversion done
                // for literal values.
                sourceRecord.set(fieldName, AviatorUtil.execute(rule.getValue(), sourceRecord.id()));
                break;
            case NIL:
                sourceRecord.set(fieldName, null);
                break;
        }
    }

    @Override
    FieldAssignmentExecutorContent getEventExecutorContent(String content) {

        return JSON.parseObject(content, FieldAssignmentExecutorContent.class);
    }

    @Override
    public boolean support(EventTiming eventTiming) {
        // Runs on every timing except ON_DELETE.
        return eventTiming != EventTiming.ON_DELETE;
    }

}
