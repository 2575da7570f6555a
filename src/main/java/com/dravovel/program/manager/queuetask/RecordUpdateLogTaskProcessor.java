/*
 * Turns a modified record into an update-log entry in two steps. generateTask runs against the
 * live record: it compares each changed field's old value with its new one and turns both into
 * readable text. It adds the record label, entity name, event ID and current user, and packs it
 * all as JSON into a RECORD_UPDATE_LOG Task. process later parses that JSON and inserts it as a
 * "RecordUpdateLog" row, stamped with the task's time. Both steps share the injected linkerDB.
 */
package com.dravovel.program.manager.queuetask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.FieldTypeManage;
import com.dravovel.persistence.manage.Record;
import com.dravovel.system.UserContext;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RecordUpdateLogTaskProcessor implements QueueTaskProcessor {
  private static final Logger log = LoggerFactory.getLogger(RecordUpdateLogTaskProcessor.class);

  /**
   * Used both to re-read the record's name field and to insert the log row.
   */
  @Resource
  LinkerDB linkerDB;

  /**
   * Expects the record to still carry its original record, since old values are read from it for
   * every modified field.
   */
  public Task generateTask(Record record, ID eventId) {
    Record originalRecord = record.getOriginalRecord();
    Entity entity = record.getEntity();

    RecordUpdateLog recordUpdateLog = new RecordUpdateLog();
    // The ID value is stored as text by appending an empty string.
    recordUpdateLog.setRecordId(record.id().getValue() + "");
    // 获取当前修改后的名称字段
    Record newRecord = linkerDB.find(record.id(), false, entity.getNameField().getName());
    // StringUtils.isEmpty treats both null and "" as empty, so either case falls back to the
    // record ID.
    recordUpdateLog.setRecordLabel(StringUtils.isEmpty(newRecord.getDisplayName()) ? recordUpdateLog.getRecordId() : newRecord.getDisplayName());
    recordUpdateLog.setEntityName(entity.getName());
    recordUpdateLog.setEventId(eventId);

    // 获取当前记录修改的字段
    List<RecordUpdateLogItem> items = new ArrayList<>();
    for (String fieldName : record.getModifiedFields()) {
      Field field = entity.getField(fieldName);
      // Audit fields are skipped; the log row stores the user and time itself.
      if (fieldName.equals("updatedBy") || fieldName.equals("updatedTime")) {
        continue;
      }

      Object oldValue = originalRecord.get(fieldName);
      Object newValue = record.get(fieldName);
      // The raw values only serve as a null check. Non-null values are replaced by their formatted
      // text, while null stays null, so an item can show a field being set or cleared.
      if (oldValue != null) {
        oldValue = formatValue(originalRecord, field);
      }

      if (newValue != null) {
        newValue = formatValue(record, field);
      }

      RecordUpdateLogItem item = new RecordUpdateLogItem(field.getName(), field.getLabel(), oldValue, newValue);
      items.add(item);
    }

    recordUpdateLog.setItems(items);

    recordUpdateLog.setUpdatedBy(UserContext.getUser());

    return new Task(QueueTaskType.RECORD_UPDATE_LOG , JSON.toJSONString(recordUpdateLog));
  }

  @Override
  public void process(Task task) {
    // Any failure is logged and swallowed, so a bad task never throws to the queue's caller.
    try {
      String data = task.getData();
      RecordUpdateLog recordUpdateLog = JSON.parseObject(data, RecordUpdateLog.class);
      Record record = new Record("RecordUpdateLog");
      record.setString("recordId", recordUpdateLog.getRecordId());
      record.setString("recordLabel", recordUpdateLog.getRecordLabel());
      record.setString("entityName", recordUpdateLog.getEntityName());
      // The timestamp comes from the task, not from when generateTask ran.
      record.setDatetime("updatedTime",  task.getTaskTime());
      record.setId("updatedBy", recordUpdateLog.getUpdatedBy());
      // The items are serialized again as a JSON array string into the single content column.
      record.setString("content", JSON.toJSONString(recordUpdateLog.getItems()));
      record.setId("eventId", recordUpdateLog.getEventId());

      linkerDB.insert(record, false);
    } catch (Exception e) {
      log.error("Record update log task processor error", e);
    }
  }

  @Override
  public QueueTaskType getType() {
    return QueueTaskType.RECORD_UPDATE_LOG;
  }


  /**
   * For a CITE field whose raw value has "value" 1001, the result is "1001(<display>)". For
   * CITE_LIST values 1001 and 1002 it is "1001,1002(<display>)". Any other type returns just the
   * display value.
   */
  private Object  formatValue(Record record, Field field) {

    Object value = record.get(field.getName());
    if (value == null) {
      return null;
    }
    if (field.getFieldType() == FieldTypeManage.CITE) {
      // The value is serialized and parsed again so it can be read as a JSONObject whatever its
      // Java type.
      JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(value));
      String valueStr = jsonObject.getString("value");
      return valueStr + "(" + record.getDisplayValue(field) + ")";
    }

    if (field.getFieldType() == FieldTypeManage.CITE_LIST) {
      List<String> values = new ArrayList<>();
      JSONArray jsonArray = JSON.parseArray(JSON.toJSONString(value));
      for (Object item : jsonArray) {
        // The cast requires every list element to serialize to a JSON object.
        JSONObject jsonObject = (JSONObject) item;
        values.add(jsonObject.getString("value"));
      }
      return String.join(",", values) + "(" + record.getDisplayValue(field) + ")";
    }

    return record.getDisplayValue(field);
  }

  @Data
  static class RecordUpdateLog {
    // 实体名称
    public String  entityName;
    // 记录id
    public String recordId;
    // 记录名称
    public String recordLabel;
    // 更新人
    public ID updatedBy;

    // 事件id
    public ID eventId;

    public List<RecordUpdateLogItem> items;
  }

  /**
   * The all-args constructor takes fieldName, fieldLabel, oldValue and newValue in that order.
   * Both values are either formatted text or null.
   */
  @AllArgsConstructor
  @Data
  static class RecordUpdateLogItem {
    // 字段名称
    private String fieldName;
    // 字段标签
    private String fieldLabel;
    // 旧值
    private Object oldValue;
    // 新值
    private Object newValue;
  }
}
