/*
 * Reads and writes the form layout for each entity, stored as a Layout row keyed by entity and
 * type, and computes backfill values from a source record and its detail records. getLayout parses
 * the stored JSON content and drops items whose field can no longer be resolved. save clears
 * display attributes before it serializes the items. fieldBackfill merges a map built from the
 * main record with per-detail row lists, and both take each value from getBackfillItemResult.
 */
package com.dravovel.api.settings.layout;

import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.dravovel.core.LinkerDB;
import com.dravovel.functional.dict.DictCache;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.FieldTypeManage;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.layout.Layout;
import com.dravovel.pojo.layout.LayoutField;
import com.dravovel.pojo.layout.LayoutFieldBackfillDetailResult;
import com.dravovel.pojo.layout.LayoutFieldBackfillDetailRule;
import com.dravovel.pojo.layout.LayoutFieldBackfillItem;
import com.dravovel.pojo.layout.LayoutFieldBackfillResult;
import com.dravovel.pojo.layout.LayoutFieldBackfillRule;
import com.dravovel.pojo.layout.LayoutItem;
import com.dravovel.program.cache.OptionsCache;
import com.dravovel.program.service.EntityService;
import com.dravovel.util.AviatorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LayoutService {

    @Autowired
    OptionsCache optionsCache;
    @Autowired
    LinkerDB linkerDB;
    @Autowired
    EntityService entityService;

    public Layout getLayout(String entityName, int type) {
        Record record = linkerDB.record("select * from Layout where entity = ? and type = ?", entityName, type);
        // When no row exists for this entity and type, an empty default layout is returned instead
        // of null.
        if (record == null) return getDefaultLayout(entityName);

        Layout layout = new Layout();
        layout.setAlign(record.getString("align"));
        layout.setId(record.id().getValue());
        layout.setItems(JSONUtil.toList(record.getString("content"), LayoutItem.class));
        layout.setScripts(record.getString("scripts"));

        // 判断如果字段不存在时自动移除
        Iterator<LayoutItem> itemIterator = layout.getItems().iterator();
        // An explicit iterator lets items be removed during the traversal; removing inside a
        // for-each loop would throw ConcurrentModificationException.
        while (itemIterator.hasNext()) {
            LayoutItem layoutItem = itemIterator.next();
            LayoutField layoutField = layoutItem.getField();
            try {
                // Items that have no field are kept unchanged.
                if (layoutField != null) {
                    Field field = MetadataHelper.checkAndGetField(entityName, layoutField.getName());
                    layoutField.setFieldAttrs(field);
                }
            } catch (Exception e) {
                // Any exception from the field lookup or from setFieldAttrs removes the item, so a
                // layout that names a deleted field still loads without it.
                itemIterator.remove();
            }
        }

        return layout;
    }

    public ID save(String entityName, int type, Layout layout) {
        Record record = linkerDB.record("select * from Layout where entity = ? and type = ?", entityName, type);
        // An existing row for the same entity and type is reused, so saving updates that row
        // instead of adding a duplicate.
        if (record == null) record = new Record("Layout");

        // This mutates the caller's layout items, so these display attributes are never written
        // into the stored content JSON.
        layout.getItems().forEach(layoutItem -> {
            LayoutField layoutField = layoutItem.getField();
            if (layoutField != null) {
                layoutField.setTypeLabel(null);
                layoutField.setType(null);
                layoutField.setCited(null);
                layoutField.setLabel(null);
                layoutField.setDictOptions(null);
            }
        });

        record.setString("entity", entityName);
        record.setInt("type", type);
        record.setString("align", layout.getAlign());
        record.setString("content", JSON.toJSONString(layout.getItems()));
        record.setString("scripts", layout.getScripts());

        entityService.createOrUpdate(record);

        // The id is read after createOrUpdate, so the value returned is the one the record holds
        // once persistence is done.
        return record.id();
    }

    public LayoutFieldBackfillResult fieldBackfill(ID id, LayoutFieldBackfillRule backfillRule) {

        // The main part and the detail part are built independently, and each becomes an empty
        // collection when its rule list is null or empty.
        LayoutFieldBackfillResult result = new LayoutFieldBackfillResult();
        result.setMainResult(buildMainResult(id, backfillRule));
        result.setDetailResult(buildDetailResult(id, backfillRule));
        return result;
    }

    /**
     * Each detail rule yields one group named by targetDetail, with one map per sourceDetail row
     * whose mainId equals id. For example, 2 items and 3 detail rows give 3 maps of 2 entries
     * each.
     */
    private List<LayoutFieldBackfillDetailResult> buildDetailResult(ID id, LayoutFieldBackfillRule backfillRule) {
        List<LayoutFieldBackfillDetailRule> detailRules = backfillRule.getDetailRules();
        if (detailRules == null || detailRules.isEmpty()) {
            return new ArrayList<>();
        }
        List<LayoutFieldBackfillDetailResult> detailResult = new ArrayList<>();
        detailRules.forEach(detailRule -> {
            LayoutFieldBackfillDetailResult groupDetailResult = new LayoutFieldBackfillDetailResult();
            List<Map<String, Object>> detailData = new ArrayList<>();
            groupDetailResult.setDetailName(detailRule.getTargetDetail());
            String sourceDetail = detailRule.getSourceDetail();
            // 实体名直接拼入查询语句，只允许标识符
            if (sourceDetail != null && !sourceDetail.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                throw new IllegalArgumentException("Invalid detail entity name");
            }
            List<LayoutFieldBackfillItem> items = detailRule.getItems();
            List<Record> detailRecords = linkerDB.records("select &* from " + sourceDetail + " where mainId=?", id);
            detailRecords.forEach(detailRecord -> {
                Map<String, Object> detailRowData = new HashMap<>();
                items.forEach(item -> {
                    detailRowData.put(item.getTargetField(), this.getBackfillItemResult(item, detailRecord));

                });
                detailData.add(detailRowData);
            });
            groupDetailResult.setDetailData(detailData);
            detailResult.add(groupDetailResult);
        });
        return detailResult;
    }

    private Map<String, Object> buildMainResult(ID id, LayoutFieldBackfillRule backfillRule) {
        List<LayoutFieldBackfillItem> items = backfillRule.getItems();
        if (items == null || items.isEmpty()) {
            return new HashMap<>();
        }
        Record sourceRecord = linkerDB.find(id);
        Map<String, Object> mainResult = new HashMap<>();
        // Values are keyed by targetField in a HashMap, so when two items share a target field the
        // later item overwrites the earlier one.
        items.forEach(item -> {
            mainResult.put(item.getTargetField(), this.getBackfillItemResult(item, sourceRecord));
        });
        return mainResult;
    }


    private Object getBackfillItemResult(LayoutFieldBackfillItem item, Record sourceRecord) {
        Object sourceValue = sourceRecord.get(item.getSourceField());
        // A non-empty script takes precedence: its result, computed from the record id alone,
        // replaces the value read from sourceField.
        if (StringUtils.isNotEmpty(item.getScript())) {
            sourceValue = AviatorUtil.execute(item.getScript(), sourceRecord.id());
        }
        return sourceValue;
    }

    private Layout getDefaultLayout(String entityName) {
        Layout layout = new Layout();
        // The current time in milliseconds stands in as the id; align and scripts stay unset.
        layout.setId(System.currentTimeMillis());
        layout.setItems(new ArrayList<>());
        return layout;
    }

    private LayoutItem layoutItem(Field field) {
        LayoutItem layoutItem = new LayoutItem();
        layoutItem.setLength(12);
        LayoutField layoutField = new LayoutField(field);
        // System fields are shown but disabled for editing.
        if (field.isSystem()) {
            layoutField.setDisabled(true);
        }
        layoutItem.setField(layoutField);
        // Only radio fields get options, looked up from DictCache by entity code and field name.
        if (field.getFieldType() == FieldTypeManage.RADIO) {
            layoutItem.getField().setDictOptions(DictCache.getInstance().getOptions(field.getEntityCode(), field.getName()));
        }
        return layoutItem;
    }

}
