/*
 * Base for panel component generators. Each holds a PanelComponent and turns its statistic
 * settings into query fragments. Subclasses call checkDiagramYAxisField to reject a missing field
 * or method. They then call buildYAxisFieldQuery to get a rounded aggregate expression over the
 * component's source entity, which they place in a select statement inside generate.
 */
package com.dravovel.program.service.component;

import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.pojo.component.DiagramYAxisField;
import com.dravovel.pojo.component.StatisticalMethod;
import com.dravovel.pojo.home.PanelComponent;

import java.security.InvalidParameterException;

import org.apache.commons.lang3.StringUtils;

public abstract class ComponentGenerator {
    protected PanelComponent component;

    protected ComponentGenerator(PanelComponent component) {
        this.component = component;
    }

    /**
     * 生成组件
     *
     * @return object obj
     */
    public abstract Object generate();

    protected void checkDiagramYAxisField(DiagramYAxisField yAxisField) {
        if (yAxisField == null || StringUtils.isEmpty(yAxisField.getField())) {
            throw new InvalidParameterException("统计指标-字段不能为空");
        }
        if (StringUtils.isEmpty(yAxisField.getStatisticalMethod())) {
            throw new InvalidParameterException("统计指标-统计方式不能为空");
        }
    }

    /**
     * Validates the field and method again on its own, so it can be called without
     * checkDiagramYAxisField. It checks that the method names a StatisticalMethod constant,
     * ignoring case, and resolves the field on the source entity through MetadataHelper. Example:
     * method sum and field amount with decimal digit 2 give {round(sum({{amount}}), 2)}. The
     * method is inserted in its original case.
     */
    protected String buildYAxisFieldQuery(DiagramYAxisField yAxisField) {
        String fieldName = yAxisField.getField();
        String method = yAxisField.getStatisticalMethod();
        if (StringUtils.isEmpty(fieldName) || StringUtils.isEmpty(method)) {
            throw new InvalidParameterException("统计指标-字段或统计方式不能为空");
        }
        try {
            StatisticalMethod.valueOf(method.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new InvalidParameterException("统计指标-统计方式不正确");
        }
        Field field = MetadataHelper.checkAndGetField(component.getSourceEntity(), fieldName);

        // Fields without decimal settings round to 0 places.
        int digit = 0;
        if (field.getDecimalExtra() != null) {
            digit = field.getDecimalExtra().getDigit();
        }

        return String.format("{round(%s({{%s}}), %d)}", method, fieldName, digit);
    }
}
