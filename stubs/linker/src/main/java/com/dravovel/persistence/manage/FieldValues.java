/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.persistence.manage;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.core.LinkerApplication;
import com.dravovel.functional.dict.DictCache;
import com.dravovel.functional.dict.DictOption;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.FieldType;
import com.dravovel.metadata.manage.field.FieldTypeManage;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 按字段类型转换值：Java 侧、JDBC 写入、JDBC 读取、显示
 */
public final class FieldValues {

    private FieldValues() {
    }

    /**
     * 转成字段类型对应的 Java 值
     */
    public static Object convert(Field field, Object value) {
        if (value == null || field == null) {
            return value;
        }
        FieldType type = field.getFieldType();
        if (isIdType(type)) {
            return toId(value);
        }
        if (type == FieldTypeManage.CITE_LIST) {
            return toIdArray(value);
        }
        if (type == FieldTypeManage.CHECKBOX) {
            return toArray(value);
        }
        if (value instanceof String && ((String) value).isEmpty() && type != FieldTypeManage.TEXT && type != FieldTypeManage.TEXTAREA) {
            return null;
        }
        if (type == FieldTypeManage.BOOL) {
            return toBool(value);
        }
        if (type == FieldTypeManage.INT) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }
        if (type == FieldTypeManage.DECIMAL) {
            return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
        }
        if (type == FieldTypeManage.DATE || type == FieldTypeManage.DATETIME || type == FieldTypeManage.TIME) {
            return toDate(value);
        }
        if (value instanceof String) {
            return value;
        }
        return value instanceof Map || value instanceof Collection || value.getClass().isArray() ? JSON.toJSONString(value) : value.toString();
    }

    static boolean isIdType(FieldType type) {
        return type == FieldTypeManage.ID || type == FieldTypeManage.CITE || type == FieldTypeManage.RADIO;
    }

    public static ID toId(Object value) {
        if (value == null || value instanceof ID) {
            return (ID) value;
        }
        if (value instanceof Number) {
            return ID.id(((Number) value).longValue());
        }
        if (value instanceof Map) {
            return toId(((Map<?, ?>) value).get("value"));
        }
        String text = value.toString().trim();
        if (text.startsWith("{")) {
            return toId(JSON.parseObject(text));
        }
        return ID.id(text);
    }

    public static ID[] toIdArray(Object value) {
        if (value == null || value instanceof ID[]) {
            return (ID[]) value;
        }
        JSONArray items = toArray(value);
        return items == null ? null : items.stream().map(FieldValues::toId).toArray(ID[]::new);
    }

    static JSONArray toArray(Object value) {
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof Collection) {
            return new JSONArray(new ArrayList<>((Collection<?>) value));
        }
        if (value instanceof Object[]) {
            return new JSONArray(java.util.Arrays.asList((Object[]) value));
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        return text.startsWith("[") ? JSON.parseArray(text) : new JSONArray(java.util.Arrays.asList((Object[]) text.split(",")));
    }

    static Boolean toBool(Object value) {
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    static Date toDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
            return Time.valueOf(text.length() == 5 ? text + ":00" : text);
        }
        return DateUtil.parse(text).toJdkDate();
    }

    /**
     * 写入数据库的参数值
     */
    public static Object toJdbc(Field field, Object value) {
        Object converted = convert(field, value);
        if (converted instanceof ID) {
            return ((ID) converted).getValue();
        }
        if (converted instanceof ID[]) {
            return idsJson((ID[]) converted);
        }
        if (converted instanceof JSONArray) {
            return ((JSONArray) converted).toJSONString();
        }
        if (converted instanceof Date) {
            return field.getFieldType() == FieldTypeManage.TIME ? new Time(((Date) converted).getTime())
                    : new Timestamp(((Date) converted).getTime());
        }
        return converted;
    }

    /**
     * 查询参数：ID 绑定其值，{value,label} 绑定 value，数组绑定为 JSON
     */
    public static Object param(Object value) {
        if (value instanceof ID) {
            return ((ID) value).getValue();
        }
        if (value instanceof Map && ((Map<?, ?>) value).containsKey("value")) {
            return param(((Map<?, ?>) value).get("value"));
        }
        if (value instanceof ID[] || value instanceof Collection) {
            return idsJson(toIdArray(value));
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    /**
     * 多引用的存储形式：ID 值的 JSON 数组
     */
    private static String idsJson(ID[] ids) {
        return JSON.toJSONString(java.util.Arrays.stream(ids).map(ID::getValue).collect(Collectors.toList()));
    }

    /**
     * 从结果集读取字段值
     */
    public static Object read(Field field, ResultSet rs, int index) throws SQLException {
        FieldType type = field.getFieldType();
        Object value;
        if (isIdType(type)) {
            long v = rs.getLong(index);
            value = rs.wasNull() ? null : ID.id(v);
        } else if (type == FieldTypeManage.BOOL) {
            boolean v = rs.getBoolean(index);
            value = rs.wasNull() ? null : v;
        } else if (type == FieldTypeManage.INT) {
            int v = rs.getInt(index);
            value = rs.wasNull() ? null : v;
        } else if (type == FieldTypeManage.DECIMAL) {
            BigDecimal v = rs.getBigDecimal(index);
            value = v == null ? null : v.stripTrailingZeros().scale() < 0 ? v.setScale(0) : v.stripTrailingZeros();
        } else if (type == FieldTypeManage.TIME) {
            Time v = rs.getTime(index);
            value = v == null ? null : new Date(v.getTime());
        } else if (type == FieldTypeManage.DATE || type == FieldTypeManage.DATETIME) {
            Timestamp v = rs.getTimestamp(index);
            value = v == null ? null : new Date(v.getTime());
        } else {
            value = convert(field, rs.getString(index));
        }
        return value;
    }

    /**
     * 带显示名的值：引用/单选为 {value,label}，多引用为其列表
     */
    public static Object withLabel(Field field, Object value) {
        if (value instanceof ID) {
            return labelled((ID) value, label(field, (ID) value));
        }
        if (value instanceof ID[]) {
            JSONArray array = new JSONArray();
            for (ID id : (ID[]) value) {
                array.add(labelled(id, label(field, id)));
            }
            return array;
        }
        return value;
    }

    private static JSONObject labelled(ID id, String label) {
        JSONObject json = new JSONObject();
        json.put("value", id.getValue());
        json.put("label", label);
        return json;
    }

    private static String label(Field field, ID id) {
        if (field.getFieldType() == FieldTypeManage.RADIO) {
            DictOption option = DictCache.getInstance().getOption(field, id);
            return option == null ? null : option.getLabel();
        }
        return LinkerApplication.getInstance().open().label(id);
    }

    /**
     * 显示值
     */
    public static String display(Field field, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).get("label") == null ? null : String.valueOf(((Map<?, ?>) value).get("label"));
        }
        if (value instanceof Collection && field.getFieldType() != FieldTypeManage.CHECKBOX) {
            return ((Collection<?>) value).stream().map(item -> display(field, item)).collect(Collectors.joining(","));
        }
        Object converted = convert(field, value);
        if (converted instanceof ID || converted instanceof ID[]) {
            return display(field, withLabel(field, converted));
        }
        if (converted instanceof JSONArray) {
            return ((JSONArray) converted).stream().map(String::valueOf).collect(Collectors.joining(","));
        }
        if (converted instanceof Date) {
            String pattern = field.getFieldType() == FieldTypeManage.DATE ? "yyyy-MM-dd"
                    : field.getFieldType() == FieldTypeManage.TIME ? "HH:mm:ss" : "yyyy-MM-dd HH:mm:ss";
            return DateUtil.format((Date) converted, pattern);
        }
        if (converted instanceof BigDecimal) {
            return ((BigDecimal) converted).toPlainString();
        }
        return String.valueOf(converted);
    }
}
