/*
 * Runs one background consumer thread for the Redis queue for the life of the bean. The thread
 * pulls each task and passes it to every injected processor whose type name matches the task's
 * type. A task no processor matches is dropped.
 */
package com.dravovel.program.manager.queuetask;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class QueueTaskStarter {
  private static final Logger log = LoggerFactory.getLogger(QueueTaskStarter.class);

  @Resource
  QueueTaskManager queueTaskManager;
  @Resource
  List<QueueTaskProcessor> queueTaskProcessors;

  /**
   * volatile so that the consumer thread sees the change made by stop() on the shutdown thread.
   */
  private volatile boolean running = true;

  @PostConstruct
  public void init() {
    log.info("Queue task starter");
    // 启动一个独立线程去执行消费队列任务 , 循环到应用关闭
    new Thread(this::processTasks, "queue-task-consumer").start();
  }

  @PreDestroy
  public void stop() {
    // The loop exits only after the current dequeue returns, which can take up to its five-second
    // timeout.
    running = false;
  }

  private void processTasks() {
    while (running) {
      try {
        Task task = queueTaskManager.dequeue();
        if (task == null) {
          continue;
        }
        for (QueueTaskProcessor processor : queueTaskProcessors) {
          if (processor.getType().name().equals(task.getType().name())){
            processor.process(task);
          }
        }
      } catch (Exception e) {
        log.error("Error processing task", e);
      }
    }
  }
}
