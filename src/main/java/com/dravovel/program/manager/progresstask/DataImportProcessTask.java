/*
 * Imports parsed spreadsheet rows into one entity as a cancellable progress task. exec walks the
 * rows in order, counting rows that were saved and collecting one error message per failed row.
 * For each row, importRow turns every mapped cell into a typed value through convert and cite.
 * findRepeat then looks for an existing record using the fields flagged for duplicate checks. The
 * repeat option decides whether the row is skipped, written onto the found record, or saved as a
 * new record.
 */
package com.dravovel.program.manager.progresstask;

import cn.hutool.core.util.BooleanUtil;

import com.dravovel.enums.RepeatOptionAction;
import com.dravovel.enums.RepeatOptionOperator;
import com.dravovel.exception.LinkerApplicationException;
import com.dravovel.functional.dict.DictCache;
import com.dravovel.functional.dict.DictOption;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.FieldType;
import com.dravovel.metadata.manage.field.FieldTypeManage;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.dataimport.ImportedMapping;
import com.dravovel.pojo.dataimport.ImportedOption;
import com.dravovel.pojo.dataimport.ImportedRepeatOption;
import com.dravovel.util.DateUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据导入任务：按映射把 Excel 行转成记录保存，并按重复处理选项更新/忽略/新建
 */
public class DataImportProcessTask extends ProgressTask {

    /**
     * Each row maps a column index to its cell text, keyed the same way as
     * ImportedMapping.getIndex; row i of the list is spreadsheet line i + 2.
     */
    private final List<Map<Integer, String>> rows;

    /**
     * Shared by every row: the target entity name, the column mappings and the repeat option.
     */
    private final ImportedOption option;

    public DataImportProcessTask(List<Map<Integer, String>> rows, ImportedOption option, ID user) {
        super(user);
        this.rows = rows;
        this.option = option;
    }

    @Override
    public String getTaskName() {
        return "数据导入";
    }

    @Override
    public void exec() {
        // Resolved once, outside the per-row try, so an exception here ends exec instead of being
        // recorded as a row error.
        Entity entity = MetadataHelper.checkAndGetEntity(option.getEntity());
        setTotal(rows.size());
        // canceled is checked before each row, so a cancel takes effect only after the current row
        // finishes.
        for (int i = 0; i < rows.size() && !canceled; i++) {
            try {
                // A row skipped by the IGNORE action returns false, so it counts as processed but
                // not as successful.
                if (importRow(entity, rows.get(i))) {
                    successful++;
                }
            } catch (Exception e) {
                // 第一行是表头
                errorMessage.add("第" + (i + 2) + "行: " + e.getMessage());
            }
            // Progress advances for failed rows too, so when the loop is not canceled, processed
            // reaches the total set above.
            setProcessed(i + 1);
        }
    }

    /**
     * 导入一行，被忽略时返回 false
     */
    private boolean importRow(Entity entity, Map<Integer, String> row) {
        // LinkedHashMap keeps mapping order, so values are set on the record in the order the
        // mappings are listed.
        Map<String, Object> values = new LinkedHashMap<>();
        List<String> repeatFields = new ArrayList<>();
        // fields[0] is the target field; fields[1], when present, names the field of the cited
        // entity to match against. Mappings with no fields are skipped.
        for (ImportedMapping mapping : option.getMappings()) {
            String[] fields = mapping.getFields();
            if (fields == null || fields.length == 0) {
                continue;
            }
            Field field = MetadataHelper.checkAndGetField(entity, fields[0]);
            // A blank or missing cell becomes null and is left out of values, so it neither
            // overwrites a stored value nor takes part in the duplicate lookup.
            String text = StringUtils.trimToNull(row.get(mapping.getIndex()));
            if (text != null) {
                values.put(field.getName(), convert(field, fields.length > 1 ? fields[1] : null, text));
            }
            // A flagged field is listed even when its cell is blank; findRepeat then skips it
            // because values has no entry for it.
            if (mapping.isEnableRepeat()) {
                repeatFields.add(field.getName());
            }
        }

        ID repeatId = findRepeat(entity, values, repeatFields);
        // Under IGNORE a matched row is skipped without writing; under any other action that finds
        // a match, the found record is loaded and overwritten below.
        if (repeatId != null && option.getRepeatOption().getAction() == RepeatOptionAction.IGNORE) {
            return false;
        }
        // On a match, only the non-blank columns are set on the loaded record, so its other fields
        // keep their stored values.
        Record record = repeatId == null ? new Record(entity) : linkerDB.find(repeatId);
        values.forEach(record::set);
        entityService.createOrUpdate(record);
        return true;
    }

    /**
     * 按启用了重复判断的字段查找已有记录
     */
    private ID findRepeat(Entity entity, Map<String, Object> values, List<String> repeatFields) {
        ImportedRepeatOption repeatOption = option.getRepeatOption();
        // With no repeat option, no action, or CREATE, the lookup is off and every row becomes a
        // new record.
        if (repeatOption == null || repeatOption.getAction() == null || repeatOption.getAction() == RepeatOptionAction.CREATE) {
            return null;
        }
        // OR joins conditions with " or "; any other operator, including null, joins them with "
        // and ". Example: flagged fields name and phone, both filled, give "name = ? and phone =
        // ?" with their two values as parameters.
        StringJoiner where = new StringJoiner(repeatOption.getOperator() == RepeatOptionOperator.OR ? " or " : " and ");
        List<Object> params = new ArrayList<>();
        for (String fieldName : repeatFields) {
            if (values.get(fieldName) != null) {
                where.add(fieldName + " = ?");
                params.add(values.get(fieldName));
            }
        }
        // If no flagged field has a value, no query runs and the row is treated as new.
        if (params.isEmpty()) {
            return null;
        }
        Record repeat = linkerDB.record("select " + entity.getIdField().getName() + " from " + entity.getName() + " where " + where, params.toArray());
        return repeat == null ? null : repeat.id();
    }

    /**
     * 按字段类型转换单元格文本
     *
     * @param citedField 引用字段按被引用实体的哪个字段匹配，为空时按名称字段
     */
    private Object convert(Field field, String citedField, String text) {
        // Any RuntimeException, for example a NumberFormatException from "abc" in an INT field, is
        // rethrown with the field label in front, and exec records that message as the row error.
        try {
            FieldType type = field.getFieldType();
            if (type == FieldTypeManage.INT) {
                // Parsing through BigDecimal accepts "12.0". intValue drops the fraction, so "3.7"
                // gives 3, and a value beyond the int range wraps instead of failing.
                return new BigDecimal(text).intValue();
            } else if (type == FieldTypeManage.DECIMAL) {
                return new BigDecimal(text);
            } else if (type == FieldTypeManage.BOOL) {
                // Text that BooleanUtil does not recognize as true becomes false rather than an
                // error.
                return BooleanUtil.toBoolean(text);
            } else if (type == FieldTypeManage.DATE) {
                return DateUtil.isoDate(text);
            } else if (type == FieldTypeManage.DATETIME) {
                return DateUtil.isoDateTime(text);
            } else if (type == FieldTypeManage.TIME) {
                return DateUtil.isoTime(text);
            } else if (type == FieldTypeManage.RADIO) {
                // The cell text must match one of this field's dictionary options; if none
                // matches, the row fails. The stored value is built from the value of the matched
                // option.
                DictOption dictOption = DictCache.getInstance().getOption(field.getEntityCode(), field.getName(), text);
                if (dictOption == null) {
                    throw new LinkerApplicationException("选项不存在 " + text);
                }
                return ID.id(dictOption.getValue());
            } else if (type == FieldTypeManage.CHECKBOX) {
                // Checkbox values are stored as the list of split, trimmed strings.
                return split(text);
            } else if (type == FieldTypeManage.CITE) {
                return cite(field, citedField, text);
            } else if (type == FieldTypeManage.CITE_LIST) {
                // Each part is resolved on its own, so one part that cannot be found fails the
                // whole row.
                return split(text).stream().map(t -> cite(field, citedField, t)).toArray(ID[]::new);
            }
            // Any other field type keeps the trimmed cell text as it is.
            return text;
        } catch (RuntimeException e) {
            throw new LinkerApplicationException(field.getLabel() + ": " + e.getMessage());
        }
    }

    private ID cite(Field field, String citedField, String text) {
        // The target entity is the field's single cited entity; if that is empty, the first entry
        // of its cites list is used.
        Entity cited = MetadataHelper.checkAndGetEntity(StringUtils.defaultIfEmpty(field.getCited(), field.getCites() == null ? null : field.getCites()[0]));
        // The match column is checked against the cited entity's metadata before it is
        // concatenated into the query; the cell text itself is bound as a parameter.
        String matchField = citedField == null ? cited.getNameField().getName() : citedField;
        MetadataHelper.checkAndGetField(cited, matchField);
        Record record = linkerDB.record("select " + cited.getIdField().getName() + " from " + cited.getName() + " where " + matchField + " = ?", text);
        if (record == null) {
            throw new LinkerApplicationException("找不到" + cited.getLabel() + " " + text);
        }
        return record.id();
    }

    /**
     * Splits on an ASCII or a full-width comma, trims each part and drops empty parts. Example:
     * "a，b,, c" gives [a, b, c]; text made only of commas gives an empty list.
     */
    private List<String> split(String text) {
        return Arrays.stream(text.split("[,，]")).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }
}
