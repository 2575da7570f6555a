/*
 * Builds gauge data with one select over the source entity, filtered by the parsed condition when
 * one is set. The select computes the main statistic plus optional minimum and maximum statistics.
 * Its single returned row then widens the configured fixed bounds. The value, minimum and maximum
 * are packed into a GaugeResult.
 */
package com.dravovel.program.service.component;

import com.dravovel.core.LinkerDB;
import com.dravovel.pojo.component.DiagramYAxisField;
import com.dravovel.pojo.component.GaugeOptions;
import com.dravovel.pojo.component.GaugeResult;
import com.dravovel.pojo.home.PanelComponent;
import com.dravovel.program.service.condition.ConditionService;
import com.dravovel.system.Beans;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GaugeGenerator extends ComponentGenerator {

    GaugeOptions gaugeOptions;

    protected GaugeGenerator(PanelComponent component) {
        super(component);
        this.gaugeOptions = component.getComponentConfig().getGauge();
    }

    @Override
    public GaugeResult generate() {
        BigDecimal minValue = gaugeOptions.getMinValue();
        BigDecimal maxValue = gaugeOptions.getMaxValue();

        DiagramYAxisField statisticsField = gaugeOptions.getStatisticsField();
        DiagramYAxisField minStatisticsField = gaugeOptions.getMinStatisticsField();
        DiagramYAxisField maxStatisticsField = gaugeOptions.getMaxStatisticsField();

        // Only the main statistic is mandatory; the bound statistics may be absent and are handled
        // by buildYAxisField.
        checkDiagramYAxisField(statisticsField);

        StringBuilder query = new StringBuilder("select ");

        query.append(buildYAxisField(statisticsField));
        query.append(",").append(buildYAxisField(minStatisticsField));
        query.append(",").append(buildYAxisField(maxStatisticsField));

        query.append(" from ").append(component.getSourceEntity());
        if (component.getCondition() != null) {
            query.append(" where ").append(Beans.get(ConditionService.class).parse(component.getSourceEntity(), component.getCondition()));
        }

        List<Object[]> objects = Beans.get(LinkerDB.class).arrays(query.toString());
        // The query has no grouping, so the first row holds all three columns in select order.
        Object[] row = objects.get(0);

        // A null main statistic is reported as zero instead of failing.
        BigDecimal value = row[0] == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(row[0]));
        if (row[1] != null) {
            BigDecimal b = new BigDecimal(String.valueOf(row[1]));
            // A computed minimum replaces the configured one only when it is lower. Example:
            // configured 10 and computed 5 give 5, while computed 12 keeps 10.
            minValue = minValue == null || b.compareTo(minValue) < 0 ? b : minValue;
        }

        if (row[2] != null) {
            BigDecimal b = new BigDecimal(String.valueOf(row[2]));
            // Mirrors the minimum rule: configured 100 and computed 120 give 120, while computed
            // 80 keeps 100.
            maxValue = maxValue == null || b.compareTo(maxValue) > 0 ? b : maxValue;
        }

        // Bounds are required only after merging, so either a configured value or a computed one
        // is enough.
        if (minValue == null) {
            throw new InvalidParameterException("最小指标值为空");
        }
        if (maxValue == null) {
            throw new InvalidParameterException("最大指标值为空");
        }

        return new GaugeResult(value, minValue, maxValue);
    }

    /**
     * An absent or field-less bound statistic becomes the {null} literal. This keeps the select at
     * three columns, so row indexes 1 and 2 stay fixed.
     */
    private String buildYAxisField(DiagramYAxisField diagramYAxisField) {
        if (diagramYAxisField != null && StringUtils.isNotEmpty(diagramYAxisField.getField())) {
            checkDiagramYAxisField(diagramYAxisField);
            return buildYAxisFieldQuery(diagramYAxisField);
        }
        return "{null}";
    }
}
