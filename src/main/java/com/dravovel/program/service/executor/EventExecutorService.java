/*
 * Contract each executor service implements; the manager selects services by event type.
 */
package com.dravovel.program.service.executor;

import com.dravovel.persistence.manage.Record;

public interface EventExecutorService {

    void execute(Record sourceRecord, Record executorRecord, EventTiming eventTiming);

    EventType getEventType();

    boolean support(EventTiming eventTiming);

}
