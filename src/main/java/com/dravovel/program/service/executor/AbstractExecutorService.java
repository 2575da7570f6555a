/*
 * Base template for event executors that run an action when a record is created, updated or
 * deleted. Each subclass announces itself to the manager by publishing a registration event once
 * Spring has finished setting it up. execute applies its filters in a fixed order: supported
 * timing, then the executor's optional condition re-checked against the source record, then the
 * watched-field list on updates. It then parses the JSON content into the subclass's content type,
 * stamps it with the executor's ID and name, and calls doExecute. A failure in parsing or in
 * doExecute is logged and rethrown as a RuntimeException carrying the executor's name.
 */
package com.dravovel.program.service.executor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.persistence.manage.Record;
import com.dravovel.program.service.EntityService;
import com.dravovel.program.service.condition.ConditionService;

import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public abstract class AbstractExecutorService<T extends EventExecutorContent> implements EventExecutorService,
        ApplicationEventPublisherAware, InitializingBean {

    protected ApplicationEventPublisher applicationEventPublisher;

    @Resource
    ConditionService conditionService;

    @Resource
    LinkerDB linkerDB;

    @Resource
    EntityService entityService;

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Override
    public void afterPropertiesSet() {
        // Aware callbacks run before afterPropertiesSet, so the publisher is already set here; the
        // listener stores this instance under getEventType().
        applicationEventPublisher.publishEvent(new ExecutorServiceRegisterEvent(this));
    }

    @Override
    public void execute(Record sourceRecord, Record executorRecord, EventTiming eventTiming) {
        if (!support(eventTiming)) {
            return;
        }
        String condition = executorRecord.getString("condition");
        // The condition is skipped on delete. Otherwise it is translated by conditionService and
        // ANDed with an ID match, so any row returned means the source record satisfies it.
        // Example: record 42 of Account gives select <idField> from Account where <idField>=42 and
        // <parsed condition>.
        if (StringUtils.isNotEmpty(condition) && eventTiming != EventTiming.ON_DELETE) {
            Entity sourceEntity = sourceRecord.getEntity();
            condition = conditionService.parse(sourceEntity.getName(), condition);
            List<Record> records = linkerDB.queryNoPermission(String.format("select %s from %s where %s=%d and %s",
                    sourceEntity.getIdField().getName(), sourceEntity.getName(), sourceEntity.getIdField().getName(),
                    sourceRecord.id().getValue(), condition), new Object[0]).records();
            // No matching row means the condition fails, and the executor does nothing without
            // logging.
            if (records == null || records.isEmpty()) {
                return;
            }
        }

        String eventExecutorFields = executorRecord.getString("eventExecutorFields");
        // Watched fields are checked only on update; create and delete always pass this step.
        if (eventTiming == EventTiming.ON_UPDATE &&
                !compliantWithEventExecutorFieldsSettings(sourceRecord, eventExecutorFields)) {
            return;
        }
        log.info("## EVENT EXECUTOR BEGIN ##, RID:{}, EID:{}, TYPE:{}", sourceRecord.getName() + "#" + sourceRecord.id(),
                executorRecord.getString("name") + "#" + executorRecord.id(), executorRecord.getString("eventType"));
        // Exceptions are wrapped into a RuntimeException, so the caller sees the failure with the
        // executor's name in front.
        try {
            T eventExecutorContent = getEventExecutorContent(executorRecord.getString("content"));
            eventExecutorContent.setEventID(executorRecord.id());
            eventExecutorContent.setEventName(executorRecord.getString("name"));
            doExecute(sourceRecord, eventExecutorContent);
        } catch (Exception e) {
            log.error("## EVENT EXECUTOR ERROR ##, RID:{}, EID:{}, TYPE:{}",
                    sourceRecord.getName() + "#" + sourceRecord.id(),
                    executorRecord.getString("name") + "#" + executorRecord.id(),
                    executorRecord.getString("eventType"), e);
            throw new RuntimeException(
                    "<" + executorRecord.getString("name") + "> 事件执行失败:" + e.getLocalizedMessage());
        }

    }

    /**
     * Returns true when no fields are configured (null, empty string or empty JSON array), or when
     * at least one listed field was modified. Example: with ["status","owner"] and only owner
     * changed, the result is true.
     */
    private boolean compliantWithEventExecutorFieldsSettings(Record sourceRecord, String eventExecutorFields) {
        if (StringUtils.isEmpty(eventExecutorFields)) {
            return true;
        }
        boolean execute = false;
        JSONArray eventExecutorFieldsArray = JSON.parseArray(eventExecutorFields);
        if (eventExecutorFieldsArray.isEmpty()) {
            return true;
        }
        for (int i = 0; i < eventExecutorFieldsArray.size(); i++) {
            String eventExecutorField = eventExecutorFieldsArray.getString(i);
            if (sourceRecord.isModified(eventExecutorField)) {
                execute = true;
                break;
            }
        }
        return execute;
    }

    /**
     * Subclass hook that performs the action; the content already carries the executor ID and
     * name.
     */
    abstract void doExecute(Record sourceRecord, T eventExecutorContent);

    /**
     * Converts the executor record's content string into the subclass's content type.
     */
    abstract T getEventExecutorContent(String content);

}
