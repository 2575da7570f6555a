/*
 * Dispatches a record event to every enabled EventExecutor row configured for the record's entity
 * and timing, in priority order. Services come from the registration events that executor services
 * publish at startup. They are stored under the name of their event type and looked up by each
 * row's eventType string.
 */
package com.dravovel.program.service.executor;

import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.persistence.manage.Record;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
@Slf4j
public class EventExecutorManager implements ApplicationListener<ExecutorServiceRegisterEvent> {

    /**
     * Static, so one table is shared; a later registration for the same event type replaces the
     * earlier one.
     */
    private static final Map<String, EventExecutorService> INSTANCES = new HashMap<>();

    @Resource
    LinkerDB linkerDB;

    public void execute(Record sourceRecord, EventTiming eventTiming) {
        Entity entity = sourceRecord.getEntity();

        // The timing filter is a bitmask test on the row's combined codes. A row holding 3 matches
        // ON_CREATE (3 & 1) and ON_UPDATE (3 & 2), but not ON_DELETE (3 & 4 = 0).
        List<Record> records = linkerDB.queryNoPermission("select * from EventExecutor where sourceEntity = ? and enabled = 1 and {{{eventTiming}} & " +
                eventTiming.getCode() + " > 0} order by priority", entity.getName()).records();
        for (Record executorRecord : records) {
            String eventType = executorRecord.getString("eventType");
            EventExecutorService service = getExecutorService(eventType);
            // An unregistered eventType, or an exception from any service, stops the loop, so
            // later executors do not run.
            Assert.isTrue(service != null, "eventType is not legal, " + eventType);
            service.execute(sourceRecord, executorRecord, eventTiming);
        }
    }

    @Override
    public void onApplicationEvent(ExecutorServiceRegisterEvent executorServiceRegisterEvent) {
        EventExecutorService source = (EventExecutorService) executorServiceRegisterEvent.getSource();
        INSTANCES.put(source.getEventType().name(), source);
    }

    private EventExecutorService getExecutorService(String eventType) {
        return INSTANCES.get(eventType);
    }


}
