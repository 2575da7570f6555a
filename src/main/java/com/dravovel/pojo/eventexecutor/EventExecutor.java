/*
 * Models an event executor and builds one from a persisted Record. Stored JSON text columns become
 * the condition tree, content object and field array. For assignment events the constructor also
 * looks up the user's name through the UserCache bean, so that bean must be available from Beans
 * when records are loaded.
 */
package com.dravovel.pojo.eventexecutor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.condition.ConditionEntry;
import com.dravovel.program.cache.UserCache;
import com.dravovel.program.service.executor.EventType;
import com.dravovel.system.Beans;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * 事件执行器
 *
 */
@ApiModel("事件执行器")
@Data
@NoArgsConstructor
public class EventExecutor {
	@ApiModelProperty(value = "事件执行器ID")
	Long eventExecutorId;
	@ApiModelProperty(value = "事件执行器名称")
	String name;
	/**
	 * 条件
	 */
	@ApiModelProperty(value = "事件执行器条件")
	ConditionEntry condition;

	@ApiModelProperty(value = "优先级")
	Integer priority;

	@ApiModelProperty(value = "事件类型")
	EventType eventType;

	@ApiModelProperty(value = "事件执行时机")
	int eventTiming;
	/**
	 * 源实体
	 */
	@ApiModelProperty(value = "源实体")
	String sourceEntity;
	/**
	 * 内容
	 */
	@ApiModelProperty(value = "内容")
	JSONObject content;

	@ApiModelProperty(value = "是否启用")
	boolean enabled;

	@ApiModelProperty(value = "触发事件执行的更新字段")
	JSONArray eventExecutorFields;

	public EventExecutor(Record record) {
		// When the record has no id, eventExecutorId stays null.
		if (record.id() != null) {
			this.setEventExecutorId(record.id().getValue());
		}
		this.setEventTiming(record.getInt("eventTiming"));
		// Enum.valueOf throws if the stored string matches no EventType constant, or if it is
		// null.
		this.setEventType(EventType.valueOf(record.getString("eventType")));
		this.setName(record.getString("name"));
		String conditionStr = record.getString("condition");
		// A null or empty condition string gives a null condition rather than an empty entry.
		this.setCondition(StringUtils.isEmpty(conditionStr) ? null : JSON.parseObject(conditionStr, ConditionEntry.class));
		JSONObject rawContent = JSON.parseObject(record.getString("content"));
		// The bare userId string is replaced with a value/label pair, so the content carries the
		// name next to the id; e.g. "userId": "X" becomes {"value": "X", "label": name of X}.
		if (getEventType() == EventType.ASSIGN_RECORD) {
			// replace userId pair
			String userId = rawContent.getString("userId");
			JSONObject value = new JSONObject();
			value.put("value", userId);
			value.put("label",
					Beans.get(UserCache.class).getUserName(ID.id(userId))
			);
			rawContent.put("userId", value);
		}
		this.setContent(rawContent);
		this.setPriority(record.getInt("priority"));
		this.setSourceEntity(record.getString("sourceEntity"));
		this.setEnabled(record.isBool("enabled"));
		// A missing column becomes an empty JSON array, so this field is never null.
		this.setEventExecutorFields(JSON.parseArray(record.getString("eventExecutorFields") == null ? "[]" : record.getString("eventExecutorFields")));
	}

}
