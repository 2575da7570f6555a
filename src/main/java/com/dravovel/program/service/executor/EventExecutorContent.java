/*
 * Accessors the base executor uses to stamp executor ID and name.
 */
package com.dravovel.program.service.executor;

import com.dravovel.metadata.manage.ID;

public interface EventExecutorContent {

    String getEventName();

    ID getEventID();

    void setEventID(ID id);

    void setEventName(String name);

}
