/*
 * Resolves the grid columns the current user sees for an entity and stores that user's choice.
 * Settings are kept per entity and per user in GridColumns records as a JSON array; when none is
 * stored, every entity field becomes a column. Stored or caller-supplied columns pass through
 * fillGridColumns, which drops columns whose field no longer exists and refreshes labels and types
 * from metadata. The same list feeds SelectableItemsService through selectedItems.
 */
package com.dravovel.api.settings.gridcolumns;

import com.alibaba.fastjson.JSON;
import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.GridColumn;
import com.dravovel.pojo.KeyLabel;
import com.dravovel.program.service.SelectableItemsService;
import com.dravovel.system.UserContext;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class GridColumnsService extends SelectableItemsService {
    @Resource
    LinkerDB linkerDB;

    //如果没有定义，则使用介绍实体的字段作为列显示
    public List<GridColumn> getGridColumns(String entityName) {
        // 获取列显示设置, 条件: 实体名，用户
        Record record = linkerDB.record("select gridColumns from GridColumns where entityName = ? and ownUser = ?", entityName, UserContext.getUser());
        if (record == null){
            //使用entity的所有字段
            return MetadataHelper.getFields(entityName).stream().map(field -> {
                GridColumn gridColumn = new GridColumn();
                gridColumn.setName(field.getName());
                gridColumn.setLabel(field.getLabel());
                gridColumn.setType(field.getFieldType().getName());
                gridColumn.setWidth(150);
                return gridColumn;
            }).collect(Collectors.toList());
        }
        List<GridColumn> gridColumns = JSON.parseArray(record.getString("gridColumns"), GridColumn.class);
        // The stored order is kept while labels and types follow current metadata, so a relabelled
        // field shows its new label without re-saving.
        fillGridColumns(gridColumns, MetadataHelper.checkAndGetEntity(entityName));
        return gridColumns;
    }

    public List<GridColumn> getGridColumns(String entityName, List<GridColumn> columns){
        Entity entity = MetadataHelper.checkAndGetEntity(entityName);
        // The given list is changed in place and returned, so it must support removal.
        fillGridColumns(columns, entity);
        return columns;
    }

    @Override
    protected List<KeyLabel> selectedItems(String entityName) {
        // Maps each column the user currently sees to a key/label pair, with the field name as
        // key.
        return getGridColumns(entityName).stream().map(gridColumn -> new KeyLabel(gridColumn.getName(), gridColumn.getLabel())).collect(Collectors.toList());
    }


    public void save(String entityName, List<GridColumn> gridColumns) {
        // Keeps one record per entity and user: an existing record is overwritten, and a new one
        // gets entityName and ownUser set once.
        Record record = linkerDB.record("select * from GridColumns where entityName = ? and ownUser = ?", entityName, UserContext.getUser());
        if (record == null){
            record = new Record("GridColumns");
            record.setString("entityName", entityName);
            record.setId("ownUser", UserContext.getUser());
        }
        // The columns are stored exactly as given, without passing through fillGridColumns.
        record.setString("gridColumns", JSON.toJSONString(gridColumns));
        linkerDB.save(record);
    }

    //移除不在entity中的字段，修改字段的标签，以防字段的名字或类型修改了
    private void fillGridColumns(List<GridColumn> columns, Entity entity) {
        // An explicit iterator is used because removing from the list inside a for-each loop would
        // throw ConcurrentModificationException.
        for(Iterator<GridColumn> iterator = columns.iterator(); iterator.hasNext(); ){
            GridColumn column = iterator.next();
            Field field = entity.getField(column.getName());
            if (field == null){
                iterator.remove();
                continue;
            }
            //修改标签, 这里更新的是GridColumn , 并不会更新Record
            column.setLabel(field.getLabel());
            //修改类型
            column.setType(field.getFieldType().getName());
        }
    }
}
