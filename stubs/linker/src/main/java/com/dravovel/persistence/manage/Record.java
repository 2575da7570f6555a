/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.persistence.manage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.core.LinkerApplication;
import com.dravovel.exception.LinkerApplicationException;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 一条实体记录：字段值与修改跟踪
 */
public class Record {

    public static final String META_ENTITY = "@metaentity";

    private final Entity entity;

    private final Map<String, Object> data = new LinkedHashMap<>();

    private final Set<String> modifiedFields = new LinkedHashSet<>();

    private Record originalRecord;

    private boolean originalLoaded;

    public Record(String entityName) {
        this(MetadataHelper.checkAndGetEntity(entityName));
    }

    public Record(Entity entity) {
        this.entity = entity;
    }

    /**
     * 由 JSON 构建，实体名在 "@metaentity": {"name": …} 中
     */
    public Record(JSONObject json) {
        JSONObject meta = json.getJSONObject(META_ENTITY);
        if (meta == null || meta.getString("name") == null) {
            throw new LinkerApplicationException("Record JSON lacks " + META_ENTITY);
        }
        this.entity = MetadataHelper.checkAndGetEntity(meta.getString("name"));
        String idField = entity.getIdField().getName();
        json.forEach((name, value) -> {
            if (name.equals(idField)) {
                data.put(name, FieldValues.toId(value));
            } else if (entity.containField(name)) {
                set(name, value);
            }
        });
    }

    /**
     * 查询结果直接填值，不算修改
     */
    public void load(String name, Object value) {
        data.put(name, value);
    }

    public ID id() {
        return FieldValues.toId(data.get(entity.getIdField().getName()));
    }

    public Entity getEntity() {
        return entity;
    }

    public Object get(String name) {
        return data.get(name);
    }

    public String getString(String name) {
        Object value = data.get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        Field field = entity.getField(name);
        if (value instanceof Date && field != null) {
            return FieldValues.display(field, value);
        }
        return value instanceof Map || value instanceof JSONArray ? JSON.toJSONString(value) : value.toString();
    }

    public Integer getInt(String name) {
        Object value = data.get(name);
        if (value == null || value instanceof Integer) {
            return (Integer) value;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    public Date getDate(String name) {
        return FieldValues.toDate(data.get(name));
    }

    public Boolean isBool(String name) {
        return FieldValues.toBool(data.get(name));
    }

    public ID getId(String name) {
        return FieldValues.toId(data.get(name));
    }

    public ID[] getIDArray(String name) {
        return FieldValues.toIdArray(data.get(name));
    }

    public JSONObject getJSONObject(String name) {
        Object value = data.get(name);
        if (value == null || value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            return new JSONObject((Map<String, Object>) value);
        }
        return JSON.parseObject(value instanceof String ? (String) value : JSON.toJSONString(value));
    }

    public JSONArray getArray(String name) {
        Object value = data.get(name);
        if (value == null || value instanceof JSONArray) {
            return (JSONArray) value;
        }
        return JSON.parseArray(value instanceof String ? (String) value : JSON.toJSONString(value));
    }

    /**
     * 值的实时 Map
     */
    public Map<String, Object> getData() {
        return data;
    }

    public boolean isNull(String name) {
        return data.get(name) == null;
    }

    /**
     * 名称字段的显示值
     */
    public String getName() {
        return getDisplayValue(entity.getNameField());
    }

    public String getDisplayName() {
        return getName();
    }

    public String getDisplayValue(Field field) {
        return getDisplayValue(field, true);
    }

    /**
     * @param nullable false 时空值返回 ""
     */
    public String getDisplayValue(Field field, boolean nullable) {
        String display = FieldValues.display(field, data.get(field.getName()));
        return display == null && !nullable ? "" : display;
    }

    public Record set(String name, Object value) {
        data.put(name, FieldValues.convert(entity.getField(name), value));
        modifiedFields.add(name);
        return this;
    }

    public Record set(String name, Object value, boolean force) {
        return set(name, value);
    }

    public Record setString(String name, String value) {
        return set(name, value);
    }

    public Record setInt(String name, int value) {
        return set(name, value);
    }

    public Record setBool(String name, boolean value) {
        return set(name, value);
    }

    public Record setId(String name, ID value) {
        return set(name, value);
    }

    public Record setDatetime(String name, Date value) {
        return set(name, value);
    }

    public boolean isModified() {
        return !modifiedFields.isEmpty();
    }

    public boolean isModified(String name) {
        return modifiedFields.contains(name);
    }

    public Set<String> getModifiedFields() {
        return new LinkedHashSet<>(modifiedFields);
    }

    /**
     * 已写入数据库：此前设置的字段不再算修改
     */
    public void clearModified() {
        modifiedFields.clear();
    }

    /**
     * 修改前的记录（数据库中的状态，首次取用或首次更新前读取）；新记录为 null
     */
    public Record getOriginalRecord() {
        if (!originalLoaded && id() != null) {
            originalRecord = LinkerApplication.getInstance().open().findOriginal(id());
            originalLoaded = true;
        }
        return originalRecord;
    }

    /**
     * 以当前值作为修改前的记录（整条记录读出时）
     */
    public void keepOriginal() {
        originalRecord = new Record(entity);
        originalRecord.data.putAll(data);
        originalLoaded = true;
    }

    @Override
    public String toString() {
        return entity.getName() + JSON.toJSONString(data);
    }
}
