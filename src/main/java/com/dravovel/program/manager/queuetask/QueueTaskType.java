/*
 * Kinds of queued task a processor can declare through getType.
 */
package com.dravovel.program.manager.queuetask;

public enum QueueTaskType {
  /** 记录更新日志 */
  RECORD_UPDATE_LOG,
}
