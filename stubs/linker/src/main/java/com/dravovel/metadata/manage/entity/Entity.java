/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.metadata.manage.entity;

import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.field.Field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * 实体元数据
 */
@Data
public class Entity {

    private String name;

    private String label;

    private int entityCode;

    private String table;

    private String idFieldName;

    private String nameFieldName;

    private String icon;

    private String desc;

    private String mainEntityName;

    private boolean customizable;

    private boolean system;

    private boolean enableApproval;

    private boolean enableRecycleBin;

    private boolean enablePermissions;

    private final Map<String, Field> fieldMap = new LinkedHashMap<>();

    public void addField(Field field) {
        field.setEntityCode(entityCode);
        fieldMap.put(field.getName(), field);
    }

    public Collection<Field> getFields() {
        return new ArrayList<>(fieldMap.values());
    }

    /**
     * @return 字段，不存在时为 null
     */
    public Field getField(String name) {
        return fieldMap.get(name);
    }

    public boolean containField(String name) {
        return fieldMap.containsKey(name);
    }

    public Field getIdField() {
        return fieldMap.get(idFieldName);
    }

    public Field getNameField() {
        Field field = nameFieldName == null ? null : fieldMap.get(nameFieldName);
        return field == null ? getIdField() : field;
    }

    public Entity getMainEntity() {
        return mainEntityName == null || mainEntityName.isEmpty() ? null : MetadataHelper.getEntity(mainEntityName);
    }

    /**
     * @return 明细实体，没有时为 null
     */
    public List<Entity> getDetailEntities() {
        List<Entity> details = MetadataHelper.getEntities().stream()
                .filter(entity -> name.equals(entity.getMainEntityName()))
                .collect(Collectors.toList());
        return details.isEmpty() ? null : details;
    }

    @Override
    public String toString() {
        return name + "(" + entityCode + ")";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Entity && ((Entity) o).entityCode == entityCode;
    }

    @Override
    public int hashCode() {
        return entityCode;
    }
}
