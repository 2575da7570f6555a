/*
 * Keeps one GridQuickSearch row per entity and current user, holding the fields that a grid's
 * quick search box looks in. save creates or updates that row, and selectedItems reads it back,
 * falling back to the entity's name field. getQuickSearchCondition turns the chosen fields into an
 * OR of CONTAIN conditions that all share one search value.
 */
package com.dravovel.api.settings.gridquicksearch;

import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.KeyLabel;
import com.dravovel.pojo.condition.ConditionEntry;
import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;
import com.dravovel.program.service.SelectableItemsService;
import com.dravovel.system.UserContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GridQuickSearchService extends SelectableItemsService {
    private static final Logger log = LoggerFactory.getLogger(GridQuickSearchService.class);


    @Resource
    LinkerDB linkerDB;


    /**
     * Upserts by entityName and current user: a matching row is reused so only searchFields
     * changes, otherwise a new row is filled with both key columns first.
     */
    public void save(String entityName, String fields) {
        Object[] params = new Object[]{entityName, UserContext.getUser()};
        Record record = linkerDB.record("select * from GridQuickSearch " +
                "where entityName = ? and ownUser = ?", params);
        if (record == null) {
            record = new Record("GridQuickSearch");
            record.setString("entityName", entityName);
            record.setId("ownUser", UserContext.getUser());
        }
        record.setString("searchFields", fields);

        linkerDB.save(record);
    }


    public ConditionEntry getQuickSearchCondition(String entityName, String value) {
        Entity entity = MetadataHelper.checkAndGetEntity(entityName);
        List<KeyLabel> list = selectedItems(entityName);
        ConditionEntry conditionEntry = new ConditionEntry();
        // 全模糊查询所以是OR
        conditionEntry.setType("OR");
        // A null or empty value returns an OR entry with no condition items set, so no field
        // filter is built.
        if (StringUtils.isEmpty(value)) {
            return conditionEntry;
        }
        List<ConditionItem> conditionItems = new ArrayList<>(list.size());
        list.forEach(keyLabel -> {
            ConditionItem conditionItem = new ConditionItem();
            // Each key returned by selectedItems is looked up again in the entity so its field
            // type can be checked.
            Field field = entity.getField(keyLabel.getKey());
            conditionItem.setField(keyLabel.getKey());
            conditionItem.setOperator(Operator.CONTAIN);
            // Fields of type cite replace the plain key with a prefixed one, e.g. key customer
            // becomes &customer, while the operator and value stay the same.
            if (field.getFieldType().getName().equals("cite")) {
                conditionItem.setField("&" + keyLabel.getKey());
            }
            conditionItem.setValue(value);
            conditionItems.add(conditionItem);
        });
        conditionEntry.setConditionItems(conditionItems);
        return conditionEntry;
    }


    @Override
    protected List<KeyLabel> selectedItems(String entityName) {
        Entity entity = MetadataHelper.checkAndGetEntity(entityName);
        String sql = "select searchFields from GridQuickSearch " +
                "where entityName = ? and ownUser = ? limit 0, 1";
        List<Record> results = linkerDB.records(sql, entityName, UserContext.getUser());
        // With no saved row the result is a one-item immutable list holding the entity's name
        // field key and label.
        if (results.isEmpty()) {
            Field nameField = entity.getNameField();
            return Collections.singletonList(new KeyLabel(nameField.getName(), nameField.getLabel()));
        }

        // Only the first matching row is read, since the query is limited to one record; its
        // stored text is turned into key/label pairs against this entity.
        return parseSelectedItems(entity, results.get(0).getString("searchFields"));
    }

}
