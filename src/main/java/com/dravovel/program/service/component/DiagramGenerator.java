/*
 * Builds chart data for a panel component by turning its dimension (x-axis) and metric (y-axis)
 * fields into one grouped query on the source entity, running it through LinkerDB and reshaping
 * the rows into a Result of axis labels and numeric series. generate checks the config, builds
 * dimension columns with generateXAxisColumns and metric columns with buildYAxisFieldQuery, then
 * adds the optional where clause from ConditionService, the group by and any order by. buildResult
 * picks the shape by dimension count: one dimension gives one series per metric, and two or more
 * give one series per value of the second dimension. showName turns raw cell values into display
 * labels for both shapes.
 */
package com.dravovel.program.service.component;

import cn.hutool.core.collection.CollUtil;

import com.dravovel.core.LinkerDB;
import com.dravovel.functional.dict.DictCache;
import com.dravovel.functional.dict.DictOption;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.FieldType;
import com.dravovel.metadata.manage.field.FieldTypeManage;
import com.dravovel.pojo.component.DiagramOptions;
import com.dravovel.pojo.component.DiagramXAxisField;
import com.dravovel.pojo.component.DiagramYAxisField;
import com.dravovel.pojo.component.Result;
import com.dravovel.pojo.component.StatisticalMethod;
import com.dravovel.pojo.component.YAxisValue;
import com.dravovel.pojo.condition.ConditionEntry;
import com.dravovel.pojo.home.PanelComponent;
import com.dravovel.program.service.condition.ConditionService;
import com.dravovel.system.Beans;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * 统计图生成器
 */
public class DiagramGenerator extends ComponentGenerator {

    private static final Logger log = LoggerFactory.getLogger(DiagramGenerator.class);

    /** 图形配置 */
    private final DiagramOptions diagramOptions;

    /**
     * Reads the diagram options once from the component config; generate and both result builders
     * read the x and y field lists from these options.
     */
    public DiagramGenerator(PanelComponent component) {
        super(component);
        this.diagramOptions = component.getComponentConfig().getDiagram();
    }

    /**
     * Returns the query result in chart form; throws when the source entity is empty, when either
     * field list is empty or has an invalid entry, or when an order type is not asc or desc.
     */
    @Override
    public Result generate() {

        // 来源模块
        String entityName = component.getSourceEntity();
        ConditionEntry condition = component.getCondition();

        if (StringUtils.isEmpty(entityName)) {
            throw new InvalidParameterException("来源模块不能为空");
        }

        // 维度
        List<DiagramXAxisField> diagramXAxisFields = diagramOptions.getXAxis().getFields();
        // 指标
        List<DiagramYAxisField> diagramYAxisFields = diagramOptions.getYAxis().getFields();

        // 维度与指标不能为空
        Assert.isTrue(!CollectionUtils.isEmpty(diagramXAxisFields), "diagramXAxisFields is empty");
        Assert.isTrue(!CollectionUtils.isEmpty(diagramYAxisFields), "diagramYAxisFields is empty");
        // 检查指标及维度
        diagramXAxisFields.forEach(diagramXAxisField -> {
            Assert.isTrue(StringUtils.isNotEmpty(diagramXAxisField.getField()), "数据维度字段不能为空");
        });
        // Each metric entry is checked by checkDiagramYAxisField before any column text is built
        // from it.
        diagramYAxisFields.forEach(this::checkDiagramYAxisField);

        StringBuilder query = new StringBuilder("select ");

        // Select columns are laid out as all dimension expressions first, then the metrics in
        // config order, so row index 0..n-1 holds dimensions and later indexes hold metrics, which
        // both result builders rely on.
        List<String> xAxisColumns = generateXAxisColumns(entityName, diagramXAxisFields);
        List<String> yAxisColumns = generateYAxisColumns(diagramYAxisFields);

        query.append(CollUtil.join(xAxisColumns, ","));
        yAxisColumns.forEach(yAxisColumn -> {
            query.append(",").append(yAxisColumn);
        });
        query.append(" from ").append(entityName);

        // Without a condition the query covers every record of the entity; otherwise the condition
        // is parsed against the same entity name.
        if (condition != null) {
            query.append(" where ").append(Beans.get(ConditionService.class).parse(entityName, condition));
        }

        // The group by repeats the exact dimension expressions from the select list, so each
        // returned row is one distinct combination of dimension values.
        query.append(" group by ").append(CollUtil.join(xAxisColumns, ","));

        // An order by clause is added only when at least one dimension has a non-empty order type.
        boolean hasOrderXAxisField = diagramXAxisFields.stream().anyMatch(diagramXAxisField -> StringUtils.isNotEmpty(diagramXAxisField.getOrderType()));
        // 排序
        if (hasOrderXAxisField) {
            query.append(" order by ");
            // Index i lines up with xAxisColumns because both lists follow the same dimension
            // order, so a date dimension is sorted by its formatted expression, not by the raw
            // field.
            for (int i = 0; i < diagramXAxisFields.size(); i++) {
                DiagramXAxisField diagramXAxisField = diagramXAxisFields.get(i);
                String orderType = diagramXAxisField.getOrderType();
                if (StringUtils.isNotEmpty(orderType)) {
                    // Checking against asc and desc ignores case, and the value is appended as
                    // given, so mixed-case input such as Desc is accepted.
                    if (!"asc".equalsIgnoreCase(orderType) && !"desc".equalsIgnoreCase(orderType)) {
                        throw new InvalidParameterException("排序方式不正确");
                    }
                    query.append(xAxisColumns.get(i)).append(" ").append(orderType).append(", ");
                }
            }
            query.append("{1}");
        }

        log.info("分析查询" + query);

        // Each row comes back as an Object array in select-column order.
        List<Object[]> data = Beans.get(LinkerDB.class).arrays(query.toString());

        return this.buildResult(data);
    }

    /**
     * The choice depends only on how many dimensions are configured, not on the number of metrics.
     */
    private Result buildResult(List<Object[]> data) {
        List<DiagramXAxisField> xAxisFields = diagramOptions.getXAxis().getFields();
        if (xAxisFields.size() == 1) { // 简单形式
            return buildSimpleResult(data);
        } else { // 复杂形式
            return buildComplexResult(data);
        }
    }

    /**
     * Produces one x label per row and one series per metric, each series holding one value per
     * kept row in row order.
     */
    private Result buildSimpleResult(List<Object[]> data) {
        String entityName = component.getSourceEntity();
        List<DiagramYAxisField> yAxisFields = diagramOptions.getYAxis().getFields();
        List<String> xAxisItems = new LinkedList<>();
        List<YAxisValue> yAxisValues = new LinkedList<>();

        yAxisFields.forEach(diagramYAxisField -> {
            // The series name is the metric field label, a dash, then the label of its statistical
            // method, whose upper-cased name must match a StatisticalMethod constant or valueOf
            // throws.
            String name = MetadataHelper.checkAndGetField(entityName, diagramYAxisField.getField()).getLabel();
            name += "-" + StatisticalMethod.valueOf(diagramYAxisField.getStatisticalMethod().toUpperCase()).getLabel();
            yAxisValues.add(new YAxisValue(name, new LinkedList<>()));
        });

        DiagramXAxisField xAxisField = diagramOptions.getXAxis().getFields().get(0);
        for (int i=0; i<data.size(); i++) {
            // Limit caps the number of rows used: with a limit of 3, rows 0, 1 and 2 are kept and
            // the loop stops at i = 3; a limit of 0 keeps none.
            if (xAxisField.getLimit()!=null && i > xAxisField.getLimit() - 1) {
                break;
            }
            Object[] o = data.get(i);
            xAxisItems.add(showName(xAxisField.getField(), o[0]));
            for (int j = 0; j < yAxisValues.size(); j++) {
                // A null metric becomes zero; other values go through their string form into
                // BigDecimal, which throws if that text is not numeric.
                String v = o[j+1] == null ? "0" : String.valueOf(o[j+1]);
                yAxisValues.get(j).getData().add(new BigDecimal(v));
            }
        }

        Result result = new Result();
        result.setXAxisItems(xAxisItems);
        result.setYAxisValues(yAxisValues);

        return result;
    }

    /**
     * Pivots rows into a main-axis by second-axis grid using only the first two dimensions and the
     * first metric column, which sits right after all dimension columns. For example rows (A,x,5),
     * (A,y,3), (B,x,2) give x items [A,B] and series x:[5,2], y:[3,0].
     */
    private Result buildComplexResult(List<Object[]> data) {
        Map<String, Map<String,BigDecimal>> map = new LinkedHashMap<>();
        // 获取x轴字段
        List<DiagramXAxisField> xAxisFields = diagramOptions.getXAxis().getFields();

        if (xAxisFields.size() < 2) {
            throw new UnsupportedOperationException("Please use the buildSimpleResult");
        }

        // 主轴字段
        DiagramXAxisField mainXAxisField = xAxisFields.get(0);
        // 副轴字段
        DiagramXAxisField secondaryXAxisField = xAxisFields.get(1);

        // 副轴数据
        Set<String> secondaryXAxis = new LinkedHashSet<>();

        // Map keys and the secondary set keep first-seen order, so the query's order by decides
        // label and series order.
        for (Object[] row : data) {
            String mainXAxisName = showName(mainXAxisField.getField(), row[0]);
            String secondaryXAxisName = showName(secondaryXAxisField.getField(), row[1]);
            // 指标列在所有维度列之后
            Object v = row[xAxisFields.size()];
            BigDecimal value = v == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(v));
            secondaryXAxis.add(secondaryXAxisName);
            // Inner maps are plain HashMaps because they are only looked up by name, never
            // iterated.
            Map<String, BigDecimal> m2 = map.computeIfAbsent(mainXAxisName, s -> new HashMap<>());
            // Rows whose display names collide, such as two null cells both shown as 未填写, keep
            // only the first value seen.
            m2.putIfAbsent(secondaryXAxisName, value);
        }

        // Limit applies to distinct main-axis labels, not raw rows: with a limit of 2 only the
        // first two labels remain, along with every secondary entry under them.
        if (mainXAxisField.getLimit() != null) {
            List<String> keysToRemove = new ArrayList<>(map.keySet());
            for (int i = mainXAxisField.getLimit(); i < keysToRemove.size(); i++) {
                map.remove(keysToRemove.get(i));
            }
        }

        // 组装最终数据
        List<YAxisValue> yAxisValues = new LinkedList<>();
        // Series names are gathered from all rows before the limit, so a secondary value seen only
        // under removed labels still yields a series of zeros.
        for (String secondaryXAxisName : secondaryXAxis) {
            // 副轴会作为柱子标题
            YAxisValue yAxisValue = new YAxisValue(secondaryXAxisName, new ArrayList<>());
            for (Map.Entry<String, Map<String, BigDecimal>> entry : map.entrySet()) {
                BigDecimal value = BigDecimal.ZERO;
                // A main label with no row for this secondary value gets zero, so every series is
                // as long as the x item list.
                if (entry.getValue().containsKey(secondaryXAxisName)) {
                    value = entry.getValue().get(secondaryXAxisName);
                }
                yAxisValue.getData().add(value);
            }
            yAxisValues.add(yAxisValue);
        }

        Result result = new Result();
        // X items come from the trimmed map keys in insertion order, matching the index of each
        // series value.
        result.setXAxisItems(new ArrayList<>(map.keySet()));
        result.setYAxisValues(yAxisValues);

        return result;
    }

    /**
     * Returns one query expression per dimension in config order; unknown fields throw through
     * checkAndGetField.
     */
    private List<String> generateXAxisColumns(String entityName, List<DiagramXAxisField> diagramXAxisFields) {
        List<String> columns = new ArrayList<>();

        for (DiagramXAxisField xAxisField : diagramXAxisFields) {
            String groupType = xAxisField.getGroupType();
            String fieldName = xAxisField.getField();
            Field field = MetadataHelper.checkAndGetField(entityName, fieldName);
            FieldType fieldType = field.getFieldType();

            // A reference field is grouped by the name field of the referenced entity, written as
            // the field name, a dot and that field's name, whatever group type is set.
            if (fieldType == FieldTypeManage.CITE) {
                String cited = field.getCited();
                Entity citedEntity = MetadataHelper.checkAndGetEntity(cited);
                columns.add(fieldName + "." + citedEntity.getNameField().getName());
            } else if (StringUtils.isNotEmpty(groupType)) {
                // Group types apply only to date and datetime fields; year, quarter, month and day
                // wrap the field in a format expression, and any other group type falls back to
                // the raw field.
                if (fieldType == FieldTypeManage.DATE
                        || fieldType == FieldTypeManage.DATETIME) {
                    switch (groupType) {
                        case "year":
                            columns.add("{date_format({{" + fieldName + "}}, '%Y')}");
                            break;
                        case "quarter":
                            columns.add("{concat(date_format({{" + fieldName + "}}, '%Y'), '-Q', QUARTER({{" + fieldName + "}}))}");
                            break;
                        case "month":
                            columns.add("{date_format({{" + fieldName + "}}, '%Y-%m')}");
                            break;
                        case "day":
                            columns.add("{date_format({{" + fieldName + "}}, '%Y-%m-%d')}");
                            break;
                        default:
                            columns.add(fieldName);
                            break;
                    }
                } else {
                    columns.add(fieldName);
                }
            } else {
                columns.add(fieldName);
            }
        }
        return columns;
    }

    /**
     * Each metric becomes one select expression, keeping config order so metric j lands in row
     * column dimensionCount + j.
     */
    private List<String> generateYAxisColumns(List<DiagramYAxisField> diagramYAxisFields) {
        return diagramYAxisFields.stream()
                .map(this::buildYAxisFieldQuery)
                .collect(Collectors.toList());
    }


    /**
     * The field lookup runs before the null check, so an unknown field name throws even for a null
     * value.
     */
    private String showName(String fieldName, Object name) {
        Field field = MetadataHelper.checkAndGetField(component.getSourceEntity(), fieldName);

        if (name == null) {
            return "未填写";
        }
        // Only ID values with code 1010 are looked up in the dictionary cache; when no option is
        // found the value falls through to its string form.
        if (name instanceof ID && ((ID) name).getCode() == 1010) {
            DictOption option = DictCache.getInstance().getOption(field, ((ID) name));
            if (option != null) {
                return option.getLabel();
            }
        }
        return String.valueOf(name);
    }
}
