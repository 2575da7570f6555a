/*
 * Fills each field of a record's entity that has a formula with that formula's result, evaluated
 * by Aviator. Formulas refer to other fields as {{name}}. Each reference is reduced to its bare
 * name and bound to a value, recursing when the referenced field has a formula of its own.
 */
package com.dravovel.program.service.executor;

import cn.hutool.core.util.ObjectUtil;

import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.persistence.manage.Record;
import com.dravovel.util.AviatorUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class CalculateFieldExecutor {

    /**
     * Non-greedy, so {{a}}+{{b}} matches two tags rather than one tag spanning both.
     */
    private static final Pattern PATTERN = Pattern.compile("\\{\\{(.*?)\\}\\}");

    public void execute(Record record) {
        Entity entity = record.getEntity();
        entity.getFields().stream()
                .filter(field -> StringUtils.isNotEmpty(field.getFormula()))
                .forEach(field -> record.set(field.getName(), result(field, record)));
    }

    private BigDecimal result(Field field, Record record) {
        Entity entity = record.getEntity();
        String formula = field.getFormula();
        Map<String, Object> params = new HashMap<>();
        Matcher matcher = PATTERN.matcher(formula);
        while (matcher.find()) {
            String fieldTag = matcher.group(0);
            // Drops the two-character braces on each side, so {{price}} becomes price, and the
            // formula text is rewritten to match.
            String fieldName = fieldTag.substring(2, fieldTag.length() - 2);
            formula = formula.replace(fieldTag, fieldName);
            Field f = MetadataHelper.checkAndGetField(entity, fieldName);
            if (StringUtils.isNotEmpty(f.getFormula())) {
                params.put(fieldName, result(f, record));
            } else if (!record.getData().containsKey(fieldName) && record.getOriginalRecord() != null) {
                params.put(fieldName, ObjectUtil.defaultIfNull(record.getOriginalRecord().get(fieldName), 0));
            } else {
                params.put(fieldName, ObjectUtil.defaultIfNull(record.get(fieldName), 0));
            }
        }
        Object result = AviatorUtil.execute(formula, params);
        // Going through the string form turns, for example, a Long 5 or a Double 2.5 into a
        // BigDecimal of exactly that text.
        return new BigDecimal(String.valueOf(result));
    }

}
