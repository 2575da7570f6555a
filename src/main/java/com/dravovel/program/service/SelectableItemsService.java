/*
 * Abstract base for listing an entity's selectable fields as key/label pairs. Subclasses supply
 * selectedItems, and getSelectableResult simply returns it. The helper methods turn field names
 * into KeyLabel pairs that use each field's label.
 */
package com.dravovel.program.service;

import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.pojo.KeyLabel;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 实体字段的可选项字段
 */
public abstract class SelectableItemsService {

    @Resource LinkerDB linkerDB;

    public List<KeyLabel> getSelectableResult(String entityName) {
        return selectedItems(entityName);
    }

    protected List<KeyLabel> parseSelectedItems(Entity entity, String selectedItems) {
        // For example, "name,phone" is split into two names before matching.
        return parseSelectedItems(entity, selectedItems.split(","));
    }

    protected List<KeyLabel> parseSelectedItems(Entity entity, String[] selectedItems) {
        List<KeyLabel> fields = new ArrayList<>();
        for (String fieldName : selectedItems) {
            // Names the entity does not contain are dropped silently, and the order of the rest is
            // kept.
            if (entity.containField(fieldName)) {
                Field field = entity.getField(fieldName);
                fields.add(new KeyLabel(fieldName, field.getLabel()));
            }
        }
        return fields;
    }

    protected abstract List<KeyLabel> selectedItems(String entityName);

    /**
     * Pairs the chosen items with the unselected ones, which are grouped into the entity's own
     * fields and cross items that each carry a key, label and items.
     */
    @Data
    @AllArgsConstructor
    static class SelectableResult {
        List<KeyLabel> selectedItems;
        UnSelectedItems unSelectedItems;
    }

    @Data
    @AllArgsConstructor
    static class UnSelectedItems {
        List<KeyLabel> self;
        List<CrossItem> crossItems;
    }

    @Data
    static class CrossItem {
        String key;
        String label;
        List<KeyLabel> items;
    }
}
