/*
 * Persists event executors as EventExecutor records through LinkerDB and reads them back as
 * EventExecutor or EventExecutorDTO objects. Content, condition and the field list are stored as
 * JSON strings, and the event type is stored as its enum constant name. A static label table maps
 * event types to display names and drives both the type list sent to clients and label lookups by
 * name.
 */
package com.dravovel.api.settings.eventexecutor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.dravovel.core.LinkerDB;
import com.dravovel.dto.EventExecutorDTO;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.ValueLabel;
import com.dravovel.pojo.eventexecutor.EventExecutor;
import com.dravovel.program.service.executor.EventType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class EventExecutorService {
    private static final Logger log = LoggerFactory.getLogger(EventExecutorService.class);

    /**
     * EnumMap iterates in EventType declaration order, so eventTypeList returns types in that
     * order whatever the order of the put calls below. Types without an entry get no label.
     */
    private static final Map<EventType, String> EVENT_TYPE_LABEL = new EnumMap<>(EventType.class);

    static {
        EVENT_TYPE_LABEL.put(EventType.FIELD_ASSIGNMENT, "字段赋值");
        EVENT_TYPE_LABEL.put(EventType.STATISTICAL_BACK_FILLING, "引用统计");
        EVENT_TYPE_LABEL.put(EventType.CREATE_RECORD, "创建记录");
        EVENT_TYPE_LABEL.put(EventType.ASSIGN_RECORD, "分配记录");
        EVENT_TYPE_LABEL.put(EventType.NOTIFICATION, "系统通知");
        EVENT_TYPE_LABEL.put(EventType.FIELD_MATCHING, "字段匹配统计");
    }

    @Resource
    LinkerDB linkerDB;

    public void save(EventExecutor eventExecutor) {
        Record record = new Record("EventExecutor");
        Long id = eventExecutor.getEventExecutorId();
        // Without an id a fresh record is built and inserted. Otherwise the stored record is
        // loaded for update, and every column set below is overwritten, including with null
        // values.
        if (id != null){
            record = linkerDB.findForUpdate(ID.id(id));
        }
        record.setString("name", eventExecutor.getName());
        record.setString("sourceEntity", eventExecutor.getSourceEntity());
        record.setString("content", eventExecutor.getContent().toJSONString());

        record.setInt("eventTiming", eventExecutor.getEventTiming());
        record.set("priority", eventExecutor.getPriority());
        record.setString("eventType", eventExecutor.getEventType().name());
        // A null condition or field list is stored as a null column, not as the JSON text null.
        record.setString("condition", eventExecutor.getCondition() == null ? null : JSON.toJSONString(eventExecutor.getCondition()));
        record.setBool("enabled", eventExecutor.isEnabled());
        JSONArray eventExecutorFields = eventExecutor.getEventExecutorFields();
        record.setString("eventExecutorFields", eventExecutorFields == null ? null : JSON.toJSONString(eventExecutorFields));
        linkerDB.save(record);
    }

    public EventExecutor get(Long id){
        Record record = linkerDB.find(ID.id(id));
        return new EventExecutor(record);
    }

    public void delete(Long id){
        linkerDB.delete(ID.id(id));
    }

    public EventExecutor getDto(Long id) {
        Record record = linkerDB.find(ID.id(id));
        return new EventExecutorDTO(record);
    }

    public List<EventExecutor> list(String entityName){
        String sqlTemplate = "select * from EventExecutor where sourceEntity = ?";
        // Unlike listDTOs, this query has no ordering, so rows come back in whatever order the
        // query returns.
        List<Record> records = linkerDB.query(sqlTemplate, entityName).records();
        return records.stream().map(EventExecutor::new).collect(Collectors.toList());
    }

    public List<EventExecutorDTO> listDTOs(String entityName){
        String sqlTemplate = "select * from EventExecutor where sourceEntity = ? order by priority";
        List<Record> records = linkerDB.query(sqlTemplate, entityName).records();
        return records.stream().map(EventExecutorDTO::new).collect(Collectors.toList());
    }

    public String getEventTypeLabel(String eventType){
        // valueOf throws IllegalArgumentException for a name that is not an EventType constant and
        // NullPointerException for null. A valid type missing from the table yields null.
        return EVENT_TYPE_LABEL.get(EventType.valueOf(eventType));
    }

    public void setEnabled(Long id, boolean enabled) {
        // Reads the stored record, changes only the enabled column and writes it back with update
        // rather than save, so other columns keep their stored values.
        Record record = linkerDB.find(ID.id(id));
        record.setBool("enabled", enabled);
        linkerDB.update(record);
    }

    public List<ValueLabel> eventTypeList() {
        List<ValueLabel> list = new ArrayList<>();
        EVENT_TYPE_LABEL.forEach(
                (key, value) -> {
                    list.add(new ValueLabel(key.name(), value));
                }
        );
        return list;
    }
}
