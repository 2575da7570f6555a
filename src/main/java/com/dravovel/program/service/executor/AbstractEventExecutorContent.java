/*
 * Holds the executor record's ID and name, which the base executor sets before running.
 */
package com.dravovel.program.service.executor;

import com.dravovel.metadata.manage.ID;

import lombok.Data;

@Data
public abstract class AbstractEventExecutorContent implements EventExecutorContent {

    ID eventID;
    String eventName;

}
