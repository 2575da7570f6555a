/*
 * Resolves the related-records menus of an entity: which other entities reference it, through
 * which fields, and under what filter. The configuration is one JSON array per entity in
 * RelateMenus; without it, defaults are derived from metadata by getRelateMetas.
 * getRelateMenuItems(ID, boolean) chains the steps. It loads the items, then buildFinalCondition
 * drops items with no surviving link field and attaches each item's condition. Last, if asked,
 * queryCount counts rows using those conditions, so it must run after them. setRelateMenuItems
 * writes the configuration back.
 */
package com.dravovel.api.settings.relatemenus;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.core.LinkerDB;
import com.dravovel.dto.EntityInfoDTO;
import com.dravovel.dto.FieldInfoDTO;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.FieldTypeManage;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.condition.ConditionEntry;
import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;
import com.dravovel.pojo.relatemenus.RelateMenuItem;
import com.dravovel.pojo.relatemenus.RelateMeta;
import com.dravovel.program.service.condition.ConditionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RelateMenusService {
    private static final Logger log = LoggerFactory.getLogger(RelateMenusService.class);

    @Resource
    ConditionService conditionService;

    @Resource
    LinkerDB linkerDB;

    public List<RelateMenuItem> getRelateMenuItems(String entityName){
        // A null record, meaning nothing is configured, switches to the metadata-derived defaults
        // in the else branch.
        Record record = linkerDB.record("select content from RelateMenus where entity = ?", entityName);
        List<RelateMenuItem> relateMenuItems = new ArrayList<>();
        if (record != null){
            String content = record.getString("content");
            JSONArray jsonArray = JSON.parseArray(content);
            for (Object o : jsonArray) {
                // Each element is cast to JSONObject, so a non-object element throws
                // ClassCastException.
                JSONObject json = (JSONObject) o;
                RelateMenuItem relateMenuItem = new RelateMenuItem();
                relateMenuItem.setEntity(new EntityInfoDTO(MetadataHelper.checkAndGetEntity(json.getString("entity"))));
                relateMenuItem.setRelateFields(json.getObject("relateFields", String[].class));
                if (json.containsKey("extraCondition")) {
                    relateMenuItem.setExtraCondition(json.getObject("extraCondition", ConditionEntry.class));
                }
                relateMenuItem.setShowName(json.containsKey("showName") ? json.getString("showName") : relateMenuItem.getEntity().getLabel());
                relateMenuItems.add(relateMenuItem);
            }
        } else {
            // Default items list every field that references this entity, with no extra condition
            // and no showName.
            List<RelateMeta> relateMetas = getRelateMetas(entityName);
            relateMetas.forEach(relateMeta -> {
                RelateMenuItem relateMenuItem = new RelateMenuItem();
                relateMenuItem.setEntity(relateMeta.getEntity());
                // Field DTOs are flattened to their names; for example, fields ownerRef and
                // parentRef become the array {"ownerRef", "parentRef"}.
                relateMenuItem.setRelateFields(relateMeta.getFields().stream().map(FieldInfoDTO::getName).collect(Collectors.toList()).toArray(new String[0]));
                relateMenuItems.add(relateMenuItem);
            });
        }

        // Runs for both branches. Items whose relateFields are null get no types here, and
        // buildFinalCondition later removes them.
        for (RelateMenuItem relateMenuItem : relateMenuItems) {
            EntityInfoDTO entity = relateMenuItem.getEntity();
            String[] relateFields = relateMenuItem.getRelateFields();
            if (relateFields == null) {
                continue;
            }

            String[] relateFieldsType = new String[relateFields.length];
            for (int i = 0; i < relateFields.length; i++) {
                // 已删除的字段没有类型，之后的条件中也会被去掉
                Field field = MetadataHelper.checkAndGetEntity(entity.getName()).getField(relateFields[i]);
                // A deleted field yields a null slot, which keeps relateFieldsType index-aligned
                // with relateFields. For example, fields [a, b] where b was removed give types
                // [typeOfA, null].
                relateFieldsType[i] = field == null ? null : field.getFieldType().getName();
            }
            relateMenuItem.setRelateFieldsType(relateFieldsType);
        }

        return relateMenuItems;
    }

    public List<RelateMenuItem> getRelateMenuItems(ID mainId, boolean withCount) {
        // The main entity comes from mainId.getCode(), and its configured or default items are
        // loaded by that entity's name.
        Entity mainEntity = MetadataHelper.checkAndGetEntity(mainId.getCode());
        List<RelateMenuItem> relateMenuItems = getRelateMenuItems(mainEntity.getName());
        buildFinalCondition(mainId, relateMenuItems);
        if (withCount) {
            queryCount(relateMenuItems);
        }
        return relateMenuItems;
    }

    /**
     * Mutates the list in place: items are removed, and the survivors get their conditionEntry
     * set.
     */
    public void buildFinalCondition(ID mainId, List<RelateMenuItem> relateMenuItems) {
        Iterator<RelateMenuItem> itemIterator = relateMenuItems.iterator();
        while (itemIterator.hasNext()) {
            RelateMenuItem relateMenuItem = itemIterator.next();
            String[] relateFields = relateMenuItem.getRelateFields();
            if (relateFields == null) {
                itemIterator.remove();
                continue;
            }
            EntityInfoDTO entityDTO = relateMenuItem.getEntity();
            Entity entity = MetadataHelper.checkAndGetEntity(entityDTO.getName());
            List<String> relateFieldsList = new ArrayList<>();
            for (String f : relateFields) {
                // Configured fields that no longer exist on the entity are dropped. For example,
                // relateFields [a, b] with only a left gives a single comparison on a.
                if (entity.containField(f)) {
                    relateFieldsList.add(f);
                }
            }
            if (relateFieldsList.isEmpty()) {
                itemIterator.remove();
                continue;
            }

            // The result has the shape AND(OR(f1 = id, f2 = id, ...), extraCondition). A related
            // record matches when any link field points at the main record, and it must also
            // satisfy the extra condition when one is set.
            ConditionEntry finalCondition = new ConditionEntry();
            finalCondition.setConditionEntries(new ArrayList<>());
            finalCondition.setType("AND");

            ConditionEntry relateCondition = new ConditionEntry();
            relateCondition.setConditionItems(new ArrayList<>());
            relateCondition.setType("OR");


            relateFieldsList.forEach(relateField -> {
                ConditionItem conditionItem = new ConditionItem();
                conditionItem.setField(relateField);
                conditionItem.setOperator(Operator.EQ);
                // For a CITE_LIST field the value is wrapped in a one-element list. Every other
                // field type gets the bare value.
                if (entity.getField(relateField).getFieldType() == FieldTypeManage.CITE_LIST) {
                    conditionItem.setValue(Collections.singletonList(mainId.getValue()));
                } else {
                    conditionItem.setValue(mainId.getValue());
                }
                relateCondition.getConditionItems().add(conditionItem);
            });
            finalCondition.getConditionEntries().add(relateCondition);
            ConditionEntry extCondition = relateMenuItem.getExtraCondition();
            if (extCondition != null) {
                finalCondition.getConditionEntries().add(extCondition);
            }

            relateMenuItem.setConditionEntry(finalCondition);
        }
    }

    /**
     * Reads each item's conditionEntry, so buildFinalCondition must have run first. One query is
     * issued per item.
     */
    public void queryCount(List<RelateMenuItem> relateMenuItems) {
        for (RelateMenuItem relateMenuItem : relateMenuItems) {
            Entity entity = MetadataHelper.checkAndGetEntity(relateMenuItem.getEntity().getName());
            String condition = conditionService.parse(entity.getName(), relateMenuItem.getConditionEntry());
            // The count is taken by fetching every matching id and using the list size, so the
            // cost grows with the number of related rows.
            int count = linkerDB.arrays("select " + entity.getIdField().getName() + " from " + entity.getName() + " where " + condition).size();
            relateMenuItem.setCount(count);
        }
    }

    public List<RelateMeta> getRelateMetas(String entityName) {
        List<RelateMeta> metas = new ArrayList<>();
        // Only customizable entities are scanned. An entity with several fields citing entityName
        // yields one meta holding all of them. The entity itself is included if it references
        // itself.
        List<Entity> entities = MetadataHelper.getEntities().stream().filter(Entity::isCustomizable).collect(Collectors.toList());
        for (Entity entity : entities) {
            List<Field> citedFields = entity.getFields().stream().filter(field -> entityName.equals(field.getCited())).collect(Collectors.toList());
            if (!citedFields.isEmpty()) {
                RelateMeta relateMeta = new RelateMeta();
                relateMeta.setEntity(new EntityInfoDTO(entity));
                relateMeta.setFields(citedFields.stream().map(FieldInfoDTO::new).collect(Collectors.toList()));
                metas.add(relateMeta);
            }
        }

        return metas;
    }

    public void setRelateMenuItems(String entity, JSONArray content) {
        // An existing row is reused only when exactly one matches. With none, or with several, a
        // new record is saved.
        List<Object[]> arrays = linkerDB.arrays("select relateMenuId from RelateMenus where entity = ?", entity);
        Record record = new Record("RelateMenus");
        if (arrays != null && arrays.size() == 1) {
            // The matching row is loaded by its id and becomes the record that is saved.
            record = linkerDB.findForUpdate((ID) arrays.get(0)[0]);
        }

        record.setString("entity", entity);
        record.setString("content", JSON.toJSONString(content));
        linkerDB.save(record);
    }
}
