/*
 * Keeps multi-select option lists per entity and field in a static map, loading each one from the
 * JSON options column of MetaField on first use. saveOptions writes a list back and evicts its key
 * so the next read reloads it, and clearCache drops every entry.
 */
package com.dravovel.program.cache;

import com.alibaba.fastjson.JSON;
import com.dravovel.core.LinkerDB;
import com.dravovel.persistence.manage.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 多选字段选项缓存，选项以 JSON 数组存于 MetaField 的 options 字段
 */
@Component
public class OptionsCache {

    private static final Map<String, List<String>> CACHE = new ConcurrentHashMap<>();

    @Resource
    LinkerDB linkerDB;

    public List<String> getOptions(int entityCode, String field) {
        // The key joins entity code and field, e.g. 12 and 'color' become '12#color'; a missing
        // MetaField row or empty options caches an empty list, so the table is not queried again
        // until eviction.
        return CACHE.computeIfAbsent(entityCode + "#" + field, key -> {
            Record record = metaField(entityCode, field);
            String options = record == null ? null : record.getString("options");
            return StringUtils.isEmpty(options) ? new ArrayList<>() : JSON.parseArray(options, String.class);
        });
    }

    public void saveOptions(int entityCode, String field, List<String> options) {
        Record record = metaField(entityCode, field);
        if (record != null) {
            record.setString("options", JSON.toJSONString(options));
            linkerDB.update(record, false);
        }
        CACHE.remove(entityCode + "#" + field);
    }

    public void clearCache() {
        CACHE.clear();
    }

    private Record metaField(int entityCode, String field) {
        return linkerDB.queryNoPermission("select metaFieldId, options from MetaField where entityCode = ? and name = ?", entityCode, field).record();
    }
}
