/*
 * Registry of running progress tasks, kept in one static map by a random key, with each task
 * handed to the shared thread pool. Entries fall out of the map two hours after they are put,
 * whether the task has finished or not. updatePersistence reconciles the table's unfinished rows
 * with that map, and clear drops finished or canceled entries early.
 */
package com.dravovel.program.manager.progresstask;

import cn.hutool.core.lang.id.NanoId;

import com.dravovel.core.LinkerDB;
import com.dravovel.exception.LinkerApplicationException;
import com.dravovel.persistence.manage.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service
public class ProgressTaskManager {

  @Resource
  LinkerDB linkerDB;

  /** 任务map key:任务key */
  private static final Map<String, ProgressTask> TASKS =
      Collections.synchronizedMap(new PassiveExpiringMap<>(2, TimeUnit.HOURS));

  @Autowired
  @Qualifier("linkerThreadPool")
  ThreadPoolTaskExecutor executor;

  /**
   * 提交任务
   *
   * @param progressTask 进度任务
   * @return String 任务key
   */
  public String submitTask(ProgressTask progressTask) {
    String key = NanoId.randomNanoId();
    // The key is set before execution so that startPersistence stores it in the row's taskKey.
    progressTask.setKey(key);
    TASKS.put(key, progressTask);
    this.executor.submit(progressTask);
    return key;
  }

  /**
   * 根据KEY获取任务
   *
   * @param key 任务key
   * @return ProgressTask 任务详细
   */
  public ProgressTask getProgressTask(String key) {
    ProgressTask progressTask = TASKS.get(key);
    if (progressTask == null) {
      // Thrown both for keys never issued and for tasks that have expired from the map.
      throw new LinkerApplicationException("No task key " + key);
    }
    return progressTask;
  }

  /**
   * For each row still marked unfinished, a live task rewrites its current progress; a row whose
   * task is gone from the map is closed as completed.
   */
  public void updatePersistence() {
    List<Record> records =
        linkerDB
            .query("select taskId,taskKey from ProgressTask where completed = 0")
            .records();
    for (Record record : records) {
      String taskKey = record.getString("taskKey");
      ProgressTask progressTask = TASKS.get(taskKey);
      if (progressTask != null) {
        progressTask.updatePersistence();
      } else {
        // 更新数据的时候任务已不存在,则视为已完成
        record.setBool("completed", true);
        linkerDB.update(record);
      }
    }
  }

  /** 清空已完成或已取消的任务 */
  public void clear() {
    // Iterates over a copy of the keys so that entries can be removed during the loop.
    for (String key : new ArrayList<>(TASKS.keySet())) {
      ProgressTask task = TASKS.get(key);
      if (task.isCanceled() || task.isCompleted()) {
        TASKS.remove(key);
      }
    }
  }
}
