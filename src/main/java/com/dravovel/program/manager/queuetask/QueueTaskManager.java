/*
 * Redis-backed FIFO queue of tasks under one list key: tasks are pushed on the right as JSON and
 * popped from the left.
 */
package com.dravovel.program.manager.queuetask;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class QueueTaskManager {
  private static final String TASK_QUEUE_KEY = "TASK:QUEUE";

  @Resource private RedisTemplate<String, Object> redisTemplate;

  public void enqueue(Task task) {
    // Any id or time already on the task is overwritten with a new random UUID and the enqueue
    // time.
    task.setId(UUID.randomUUID().toString());
    task.setTaskTime(new Date());
    redisTemplate.opsForList().rightPush(TASK_QUEUE_KEY, JSON.toJSONString(task));
  }

  public Task dequeue() {
    // Blocks for up to five seconds and returns null if nothing arrives, which lets the consumer
    // loop recheck its stop flag.
    String taskJson = (String) redisTemplate.opsForList().leftPop(TASK_QUEUE_KEY, 5, TimeUnit.SECONDS);
    if (taskJson == null) {
      return null;
    }
    return JSON.parseObject(taskJson, Task.class);
  }
}
