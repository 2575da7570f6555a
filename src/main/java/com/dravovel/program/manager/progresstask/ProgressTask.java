/*
 * Base for a long-running job that reports its own progress and optionally records it as a
 * ProgressTask row. A subclass puts its work in exec() and updates total, processed and successful
 * as it goes, and setTotal/setProcessed recompute the percent. run() ties the steps together in a
 * fixed order: it binds the user, inserts the row, calls exec(), captures any exception message,
 * then marks the task completed and writes the final JSON snapshot back to the same row.
 */
package com.dravovel.program.manager.progresstask;

import com.alibaba.fastjson.JSONObject;
import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.program.service.EntityService;
import com.dravovel.system.Beans;
import com.dravovel.system.UserContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProgressTask implements Runnable {
  private static final Logger log = LoggerFactory.getLogger(ProgressTask.class);

  final LinkerDB linkerDB;
  final EntityService entityService;

  /**
   * The user that run() binds to the worker thread's UserContext and stores as the row's ownUser.
   */
  private ID user;
  // 总数
  long total;
  // 是否启用持久化
  private boolean enablePersistence = true;
  // 提交时间
  private Date submitTime;
  // 结束时间
  private Date endTime;
  // 任务名称
  private String taskName;
  // 任务key
  private String key;

  /**
   * Row inserted by startPersistence. It stays null when persistence is off, and updatePersistence
   * then does nothing.
   */
  private Record record;

  // 完成数
  long processed;
  // 成功数
  long successful;

  // 百分比
  private BigDecimal percent;

  // 是否取消
  boolean canceled;

  // 报错信息
  List<String> errorMessage = new ArrayList<>();
  // 是否完成
  boolean completed;

  /**
   * The database and entity service are looked up from the Beans registry, because a task is built
   * with new rather than injected.
   */
  public ProgressTask(ID user) {
    this.user = user;
    this.linkerDB = Beans.get(LinkerDB.class);
    this.entityService = Beans.get("entityService", EntityService.class);
  }

  /**
   * Writing the total or processed field directly skips the percent recalculation, so progress
   * should go through these setters.
   */
  public void setTotal(long total) {
    this.total = total;
    this.calculatePercent();
  }

  public void setProcessed(long processed) {
    this.processed = processed;
    this.calculatePercent();
  }

  @Override
  public void run() {
    // Binds the user before exec() so that work done on the executor thread runs as the submitting
    // user.
    UserContext.setUser(this.user);
    this.submitTime = new Date();
    try {
      this.startPersistence();
      this.exec();
    } catch (Exception e) {
      log.error("进度任务执行异常", e);
      // A failure does not stop the method: the message is kept for toJSON, and the task is still
      // marked completed and its row updated below.
      this.errorMessage.add(e.getMessage());
    }
    this.completed = true;
    this.endTime = new Date();
    this.updatePersistence();
  }

  public abstract void exec();

  /**
   * The same snapshot is polled by callers and stored as the row's result. percent is null until
   * setTotal or setProcessed has been called.
   */
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put("total", this.total);
    json.put("processed", this.processed);
    json.put("percent", this.percent);
    json.put("completed", this.completed);
    json.put("successful", this.successful);
    json.put("errorMessage", this.errorMessage);
    return json;
  }

  public void updatePersistence() {
    if (record != null) {
      record.setString("result", this.toJSON().toJSONString());
      record.setDatetime("endTime", this.endTime);
      // Only sets completed to true. A row still in progress keeps the false written at insert.
      if (this.completed) {
        record.setBool("completed", true);
      }
      this.linkerDB.update(record);
    }
  }

  /**
   * With a total of zero the task counts as fully done (100), whatever processed is. Otherwise the
   * ratio is rounded half-up to four places before scaling. For example, processed 1 of total 3
   * gives 0.3333, which becomes 33.3300.
   */
  private void calculatePercent() {
    if (this.total == 0) {
      this.percent = new BigDecimal("100");
      return;
    }
    if (this.processed == 0) {
      this.percent = BigDecimal.ZERO;
      return;
    }
    this.percent =
        new BigDecimal(this.processed)
            .divide(new BigDecimal(this.total), 4, RoundingMode.HALF_UP)
            .multiply(new BigDecimal("100"));
  }

  /**
   * Runs once at the start of run(). The key must already be set, because it is copied into
   * taskKey, which ProgressTaskManager later uses to match rows to live tasks.
   */
  private void startPersistence() {
    do {
      if (!this.enablePersistence) {
        return;
      }
      Record record = new Record("ProgressTask");
      record.setId("ownUser", this.user);
      record.setDatetime("submitTime", new Date());
      record.setString("taskName", this.getTaskName());
      record.setString("taskKey", this.key);
      record.setBool("completed", false);
      record.setString("result", this.toJSON().toJSONString());
      Beans.get(LinkerDB.class).insert(record);

      this.record = record;
    } while (false);
  }

  public ID getUser() {
    return this.user;
  }

  public long getTotal() {
    return this.total;
  }

  public boolean isEnablePersistence() {
    return this.enablePersistence;
  }

  public Date getSubmitTime() {
    return this.submitTime;
  }

  public Date getEndTime() {
    return this.endTime;
  }

  public String getTaskName() {
    return this.taskName;
  }

  public String getKey() {
    return this.key;
  }

  public void setKey(final String key) {
    this.key = key;
  }

  public long getProcessed() {
    return this.processed;
  }

  public long getSuccessful() {
    return this.successful;
  }

  public void setSuccessful(final long successful) {
    this.successful = successful;
  }

  public BigDecimal getPercent() {
    return this.percent;
  }

  public boolean isCanceled() {
    return this.canceled;
  }

  public void setCanceled(final boolean canceled) {
    this.canceled = canceled;
  }

  /**
   * Replaces the list that run() appends to, so it should not be given an unmodifiable list.
   */
  public void setErrorMessage(final List<String> errorMessage) {
    this.errorMessage = errorMessage;
  }

  public List<String> getErrorMessage() {
    return this.errorMessage;
  }

  public boolean isCompleted() {
    return this.completed;
  }
}
