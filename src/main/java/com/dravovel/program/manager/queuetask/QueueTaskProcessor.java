/*
 * Contract for a handler that runs a queued Task and names its QueueTaskType.
 */
package com.dravovel.program.manager.queuetask;

public interface QueueTaskProcessor {

  void process(Task task);

  QueueTaskType getType();
}
