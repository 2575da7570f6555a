/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.metadata.helper;

import com.dravovel.core.LinkerApplication;
import com.dravovel.exception.MetadataException;
import com.dravovel.metadata.manage.Metadata;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.FieldTypeManage;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * 当前元数据的静态访问
 */
public final class MetadataHelper {

    private MetadataHelper() {
    }

    private static Metadata metadata() {
        return LinkerApplication.getInstance().getMetadata();
    }

    public static Collection<Entity> getEntities() {
        return metadata().getEntities();
    }

    public static Entity getEntity(String name) {
        return metadata().getEntity(name);
    }

    public static Entity getEntity(int entityCode) {
        return metadata().getEntity(entityCode);
    }

    public static boolean containEntity(String name) {
        return getEntity(name) != null;
    }

    public static Entity checkAndGetEntity(String name) {
        Entity entity = getEntity(name);
        if (entity == null) {
            throw new MetadataException("Unknown entity: " + name);
        }
        return entity;
    }

    public static Entity checkAndGetEntity(int entityCode) {
        Entity entity = getEntity(entityCode);
        if (entity == null) {
            throw new MetadataException("Unknown entity code: " + entityCode);
        }
        return entity;
    }

    public static Field checkAndGetField(String entityName, String fieldName) {
        return checkAndGetField(checkAndGetEntity(entityName), fieldName);
    }

    /**
     * 字段名可带一级引用：cite.field 取被引用实体的字段
     */
    public static Field checkAndGetField(Entity entity, String fieldName) {
        int dot = fieldName == null ? -1 : fieldName.indexOf('.');
        if (dot > 0) {
            Field cite = checkAndGetField(entity, fieldName.substring(0, dot));
            return checkAndGetField(checkAndGetEntity(cite.getCited()), fieldName.substring(dot + 1));
        }
        Field field = entity.getField(fieldName);
        if (field == null) {
            throw new MetadataException("Unknown field: " + entity.getName() + "." + fieldName);
        }
        return field;
    }

    public static List<Field> getFields(String entityName) {
        return getFields(entityName, field -> true);
    }

    public static List<Field> getFields(String entityName, Predicate<Field> predicate) {
        return checkAndGetEntity(entityName).getFields().stream().filter(predicate).collect(Collectors.toList());
    }

    public static String getEntityLabel(String name) {
        return checkAndGetEntity(name).getLabel();
    }

    /**
     * 值通过显示名展示的字段：引用、多引用、单选
     */
    public static boolean isLabelField(Field field) {
        return field.getFieldType() == FieldTypeManage.CITE
                || field.getFieldType() == FieldTypeManage.CITE_LIST
                || field.getFieldType() == FieldTypeManage.RADIO;
    }

    /**
     * 重新加载全部元数据
     */
    public static void reload() {
        LinkerApplication.getInstance().reloadMetadata();
    }
}
