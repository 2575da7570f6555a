/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.metadata.manage.field;

import com.dravovel.exception.MetadataException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 全部字段类型
 */
public final class FieldTypeManage {

    private static final Map<String, FieldType> TYPES = new LinkedHashMap<>();

    public static final FieldType ID = type("id", "主键");
    public static final FieldType TEXT = type("text", "文本");
    public static final FieldType TEXTAREA = type("textarea", "多行文本");
    public static final FieldType PHONE = type("phone", "电话");
    public static final FieldType LOCATION = type("location", "位置");
    public static final FieldType SERIALNUMBER = type("serialnumber", "序列号");
    public static final FieldType INT = type("int", "整数");
    public static final FieldType DECIMAL = type("decimal", "小数");
    public static final FieldType BOOL = type("bool", "布尔");
    public static final FieldType DATE = type("date", "日期");
    public static final FieldType DATETIME = type("datetime", "日期时间");
    public static final FieldType TIME = type("time", "时间");
    public static final FieldType RADIO = type("radio", "单选");
    public static final FieldType CHECKBOX = type("checkbox", "多选");
    public static final FieldType CITE = type("cite", "引用");
    public static final FieldType CITE_LIST = type("cite_list", "多引用");
    public static final FieldType FILE = type("file", "文件");
    public static final FieldType IMAGE = type("image", "图片");

    private FieldTypeManage() {
    }

    private static FieldType type(String name, String label) {
        FieldType fieldType = new FieldType(name, label);
        TYPES.put(name, fieldType);
        return fieldType;
    }

    public static FieldType getType(String name) {
        FieldType fieldType = TYPES.get(name);
        if (fieldType == null) {
            throw new MetadataException("Unknown field type: " + name);
        }
        return fieldType;
    }

    public static List<FieldType> getAllTypes() {
        return Collections.unmodifiableList(new ArrayList<>(TYPES.values()));
    }
}
