/*
 * Spring event whose source is an executor service announcing itself for the manager's lookup
 * table.
 */
package com.dravovel.program.service.executor;

import org.springframework.context.ApplicationEvent;

public class ExecutorServiceRegisterEvent extends ApplicationEvent {

    private static final long serialVersionUID = -2730917488092993356L;

    public ExecutorServiceRegisterEvent(Object source) {
        super(source);
    }

}
