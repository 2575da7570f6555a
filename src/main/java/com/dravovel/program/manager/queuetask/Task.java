/*
 * Queue task entry with an id, a type, a string payload and a time; the two-argument constructor
 * sets only the type and the data.
 */
package com.dravovel.program.manager.queuetask;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Task {
  private String id;
  private QueueTaskType type;
  private String data;
  private Date taskTime;

  public Task(QueueTaskType type, String data) {
    this.type = type;
    this.data = data;
  }
}
