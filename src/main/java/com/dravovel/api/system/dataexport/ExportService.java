/*
 * Builds a spreadsheet-ready export of one entity's records. The grid columns configured for the
 * entity set both the header and the cell order of every data row. The header is a list of
 * one-element lists, each holding a field label. Records come from the generic entity list call
 * using the caller's query parameters, whose page size is clamped first. Each cell is then turned
 * into display text by showValue.
 */
package com.dravovel.api.system.dataexport;

import cn.hutool.core.collection.CollUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.api.generic.GenericEntityService;
import com.dravovel.api.settings.gridcolumns.GridColumnsService;
import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.FieldType;
import com.dravovel.metadata.manage.field.FieldTypeManage;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.GridColumn;
import com.dravovel.pojo.dataexport.ExportParams;
import com.dravovel.pojo.dataexport.ExportResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.stereotype.Service;

@Service
public class ExportService {

    @Resource
    LinkerDB linkerDB;

    @Resource
    GridColumnsService gridColumnsService;

    @Resource
    GenericEntityService genericEntityService;

    /**
     * The header and each data row loop over the same gridColumns list, so cell i of every row
     * always belongs to header column i.
     */
    public ExportResult exportResult(ExportParams exportParams) {
        Entity entity = MetadataHelper.checkAndGetEntity(exportParams.getEntityName());
        List<GridColumn> gridColumns = gridColumnsService.getGridColumns(exportParams.getEntityName());

        List<List<String>> header = new ArrayList<>();
        for (GridColumn gridColumn : gridColumns) {
            List<String> column = new ArrayList<>();
            column.add(entity.getField(gridColumn.getName()).getLabel());
            header.add(column);
        }

        // A page size of 0 or above 50000 becomes 50000, so one export reads at most 50000
        // records. For example, 0 becomes 50000 and 1000 stays 1000. The change is written back
        // into the caller's ExportParams.
        if (exportParams.getQueryParam().getPageSize() == 0 || exportParams.getQueryParam().getPageSize() > 50000) {
            exportParams.getQueryParam().setPageSize(50000);
        }

        List<List<Object>> data = new ArrayList<>();
        List<Record> records = genericEntityService.list(entity.getName(), exportParams.getQueryParam());
        for (Record record : records) {
            List<Object> row = new ArrayList<>();
            for (GridColumn gridColumn : gridColumns) {
                Field field = entity.getField(gridColumn.getName());
                // The value is read by the column name, the same key used to find its Field, so
                // each value is converted by its own field's type.
                Object value = record.get(gridColumn.getName());
                row.add(showValue(field, value));
            }
            data.add(row);
        }

        return new ExportResult(header, data);
    }

    /**
     * Returns null unchanged, which leaves an empty cell. Otherwise the first matching branch
     * wins, and the checks on the value's class come before the checks on the field type.
     */
    private Object showValue(Field field, Object value) {
        if (value == null) {
            return null;
        }
        FieldType fieldType = field.getFieldType();

        // A CITE_LIST value is a JSONArray of objects, and only their label entries are joined.
        // For example, [{label:A},{label:B}] becomes "A, B". This runs before the List branch
        // because fastjson's JSONArray is a List, which would otherwise join whole objects. The
        // resulting String then falls through to the final return.
        if (fieldType == FieldTypeManage.CITE_LIST) {
            value = CollUtil.join(((JSONArray) value).stream().map(item -> ((JSONObject) item).get("label"))
                    .collect(Collectors.toList()), ", ");
        }

        if (value instanceof ID) {
            // 17 位的 ID 超出 Excel 数字的精度，按文本写出
            return value.toString();
        } else if (value instanceof Map) {
            // Only the label entry of a Map is shown; a Map without one yields null.
            return ((Map<?, ?>) value).get("label");
        } else if (value instanceof Boolean) {
            // Booleans are written as the Chinese words for yes and no instead of true or false.
            return Boolean.parseBoolean(value.toString()) ? "是" : "否";
        } else if (value instanceof List) {
            return CollUtil.join((List<?>) value, ", ");
        } else if (fieldType == FieldTypeManage.DATE) {
            return DateFormatUtils.format((Date) value, "yyyy-MM-dd");
        } else if (fieldType == FieldTypeManage.DATETIME) {
            return DateFormatUtils.format((Date) value, "yyyy-MM-dd HH:mm:ss");
        } else if (fieldType == FieldTypeManage.TIME) {
            return DateFormatUtils.format((Date) value, "HH:mm:ss");
        } else if (fieldType == FieldTypeManage.LOCATION) {
            // Keeps only the text before the first run of five dollar signs. For example,
            // "A$$$$$B" gives "A", and a value without the separator is returned whole.
            return value.toString().split("\\$\\$\\$\\$\\$")[0];
        }

        return value;
    }

}
