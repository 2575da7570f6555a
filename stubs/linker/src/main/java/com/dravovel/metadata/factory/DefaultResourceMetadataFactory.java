/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.metadata.factory;

import cn.hutool.core.text.CharSequenceUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.exception.MetadataException;
import com.dravovel.metadata.manage.Metadata;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.FieldTypeManage;
import com.dravovel.metadata.manage.field.extra.DecimalExtra;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 从资源文件（linker-metadata.json）读取系统实体
 */
public class DefaultResourceMetadataFactory {

    public Metadata create(InputStream inputStream) {
        JSONObject json;
        try (InputStream in = inputStream) {
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new MetadataException("Cannot read metadata resource: " + e.getMessage());
        }
        Metadata metadata = new Metadata();
        JSONArray entities = json.getJSONArray("entities");
        for (int i = 0; i < entities.size(); i++) {
            metadata.addEntity(entity(entities.getJSONObject(i)));
        }
        return metadata;
    }

    private Entity entity(JSONObject json) {
        Entity entity = new Entity();
        entity.setName(json.getString("name"));
        entity.setLabel(json.getString("label"));
        entity.setEntityCode(json.getIntValue("entityCode"));
        entity.setTable(json.containsKey("table") ? json.getString("table") : CharSequenceUtil.toUnderlineCase(entity.getName()));
        entity.setIdFieldName(json.getString("idField"));
        entity.setNameFieldName(json.getString("nameField"));
        entity.setIcon(json.getString("icon"));
        entity.setDesc(json.getString("desc"));
        entity.setMainEntityName(json.getString("mainEntity"));
        entity.setCustomizable(json.getBooleanValue("customizable"));
        entity.setSystem(!json.containsKey("system") || json.getBooleanValue("system"));
        entity.setEnableApproval(json.getBooleanValue("enableApproval"));
        entity.setEnableRecycleBin(json.getBooleanValue("enableRecycleBin"));
        entity.setEnablePermissions(json.getBooleanValue("enablePermissions"));
        JSONArray fields = json.getJSONArray("fields");
        for (int i = 0; i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            Field field = new Field();
            field.setName(f.getString("name"));
            field.setLabel(f.getString("label"));
            field.setFieldType(FieldTypeManage.getType(f.getString("type")));
            field.setColumn(f.containsKey("column") ? f.getString("column") : CharSequenceUtil.toUnderlineCase(field.getName()).toUpperCase());
            field.setCited(f.getString("cited"));
            JSONArray cites = f.getJSONArray("cites");
            field.setCites(cites == null ? null : cites.toJavaList(String.class).toArray(new String[0]));
            field.setDefaultValue(f.getString("defaultValue"));
            field.setDecimalExtra(f.getObject("decimalExtra", DecimalExtra.class));
            field.setCreatable(!f.containsKey("creatable") || f.getBooleanValue("creatable"));
            field.setModifiable(!f.containsKey("modifiable") || f.getBooleanValue("modifiable"));
            field.setSystem(!f.containsKey("system") || f.getBooleanValue("system"));
            entity.addField(field);
        }
        return entity;
    }
}
