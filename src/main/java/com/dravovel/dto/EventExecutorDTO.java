/*
 * Extends an EventExecutor built from a persisted Record with two small JSON objects. Each object
 * pairs an internal name with a display label: one for the event type and one for the source
 * entity. The event type label comes from the EventExecutorService bean fetched through Beans.get,
 * and the entity label comes from MetadataHelper. Both labels are resolved once, in the
 * constructor, so later changes to the labels are not reflected in an existing object. equals and
 * hashCode combine the inherited state with these two objects.
 */
package com.dravovel.dto;

import com.alibaba.fastjson.JSONObject;
import com.dravovel.api.settings.eventexecutor.EventExecutorService;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.eventexecutor.EventExecutor;
import com.dravovel.system.Beans;

public class EventExecutorDTO extends EventExecutor {

    /**
     * 事件类型json对象
     */
    JSONObject eventTypeDTO;

    /**
     * 实体json对象
     */
    JSONObject sourceEntityDTO;

    /**
     * super(record) must run first because it supplies the event type and source entity read
     * below. A null event type would throw a NullPointerException when name() is called.
     */
    public EventExecutorDTO(Record record) {
        super(record);
        eventTypeDTO=new JSONObject();
        eventTypeDTO.put("name",getEventType().name());
        eventTypeDTO.put("label", Beans.get(EventExecutorService.class).getEventTypeLabel(getEventType().name()));
        sourceEntityDTO=new JSONObject();
        sourceEntityDTO.put("name",getSourceEntity());
        // The stored name is the raw source entity value, and the label is looked up from entity
        // metadata by that name.
        sourceEntityDTO.put("label", MetadataHelper.checkAndGetEntity(getSourceEntity()).getLabel());
    }

    public JSONObject getEventTypeDTO() {
        return this.eventTypeDTO;
    }

    public JSONObject getSourceEntityDTO() {
        return this.sourceEntityDTO;
    }

    public void setEventTypeDTO(final JSONObject eventTypeDTO) {
        this.eventTypeDTO = eventTypeDTO;
    }

    public void setSourceEntityDTO(final JSONObject sourceEntityDTO) {
        this.sourceEntityDTO = sourceEntityDTO;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof EventExecutorDTO)) return false;
        final EventExecutorDTO other = (EventExecutorDTO) o;
        if (!other.canEqual(this)) return false;
        // Inherited fields must also match according to EventExecutor's own equals before the two
        // JSON objects are compared.
        if (!super.equals(o)) return false;
        final Object this$eventTypeDTO = this.getEventTypeDTO();
        final Object other$eventTypeDTO = other.getEventTypeDTO();
        if (this$eventTypeDTO == null ? other$eventTypeDTO != null : !this$eventTypeDTO.equals(other$eventTypeDTO))
            return false;
        final Object this$sourceEntityDTO = this.getSourceEntityDTO();
        final Object other$sourceEntityDTO = other.getSourceEntityDTO();
        if (this$sourceEntityDTO == null ? other$sourceEntityDTO != null : !this$sourceEntityDTO.equals(other$sourceEntityDTO))
            return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof EventExecutorDTO;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        // Seeded from the parent's hash so that inherited state also contributes; each JSON object
        // then adds result*59 plus its hash, or 43 when null.
        int result = super.hashCode();
        final Object $eventTypeDTO = this.getEventTypeDTO();
        result = result * PRIME + ($eventTypeDTO == null ? 43 : $eventTypeDTO.hashCode());
        final Object $sourceEntityDTO = this.getSourceEntityDTO();
        result = result * PRIME + ($sourceEntityDTO == null ? 43 : $sourceEntityDTO.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Only the two JSON objects are printed; inherited fields do not appear in this text.
        return "EventExecutorDTO(eventTypeDTO=" + this.getEventTypeDTO() + ", sourceEntityDTO=" + this.getSourceEntityDTO() + ")";
    }
}
