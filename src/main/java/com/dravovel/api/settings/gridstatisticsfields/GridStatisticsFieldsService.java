/*
 * Stores, per entity and current user, a JSON list of aggregate settings (a function and a field
 * name each) in GridStatisticsFields, and computes them. getResult loads that list with getFields
 * and builds a single SELECT with one aggregate column per setting, filtered by the WHERE text
 * from ConditionService. It then maps each column back to its setting by position to produce a
 * label, a function label and a formatted number. save overwrites the stored list.
 */
package com.dravovel.api.settings.gridstatisticsfields;

import cn.hutool.core.util.NumberUtil;

import com.alibaba.fastjson.JSON;
import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.condition.ConditionEntry;
import com.dravovel.pojo.gridstatisticsfield.GridStatisticsField;
import com.dravovel.pojo.gridstatisticsfield.GridStatisticsFieldResult;
import com.dravovel.program.service.condition.ConditionService;
import com.dravovel.system.UserContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GridStatisticsFieldsService {
    private static final Logger log = LoggerFactory.getLogger(GridStatisticsFieldsService.class);

    /**
     * Maps each allowed aggregate name to its display label; getResult also uses the keys as its
     * whitelist, so matching is exact and case-sensitive, e.g. SUM is rejected.
     */
    private static final Map<String, String> FUN_MAP = new HashMap<>();

    static {
        FUN_MAP.put("sum", "求和");
        FUN_MAP.put("avg", "平均");
        FUN_MAP.put("max", "最大");
        FUN_MAP.put("min", "最小");
        FUN_MAP.put("count", "计数");
    }


    @Resource
    LinkerDB linkerDB;
    @Resource
    ConditionService conditionService;

    /**
     * 获取设置的列表统计字段
     *
     * @param entityName entityName
     * @return 统计字段
     */
    public List<GridStatisticsField> getFields(String entityName) {
        List<GridStatisticsField> fields = new ArrayList<>();
        String sql = "select statisticsFields from GridStatisticsFields " +
                "where entityName = ? and ownUser = ? limit 0, 1";
        List<Record> results = linkerDB.records(sql, entityName, UserContext.getUser());
        // No saved row gives an empty list; otherwise the first row's JSON text is parsed into
        // settings.
        if (!results.isEmpty()) {
            String statisticsFields = results.get(0).getString("statisticsFields");
            fields = JSON.parseArray(statisticsFields, GridStatisticsField.class);
        }

        return fields;
    }

    /**
     * 获取统计结果
     *
     * @param entityName    entityName
     * @param conditionEntry 查询条件
     * @return 统计结果
     */
    public List<GridStatisticsFieldResult> getResult(String entityName, ConditionEntry conditionEntry) {
        Entity entity = MetadataHelper.checkAndGetEntity(entityName);
        List<GridStatisticsFieldResult> results = new ArrayList<>();
        String filter = conditionService.parse(entityName, conditionEntry);
        List<GridStatisticsField> fields = getFields(entityName);
        // With no settings no query runs and an empty list is returned.
        if (!fields.isEmpty()) {
            StringBuilder sql = new StringBuilder("select ");
            for (int i = 0; i < fields.size(); i++) {
                GridStatisticsField field = fields.get(i);
                // 函数名和字段名直接拼进SQL，只允许已知函数和普通标识符
                if (!FUN_MAP.containsKey(field.getFun()) || field.getFieldName() == null
                        || !field.getFieldName().matches("\\w+")) {
                    // One invalid setting fails the whole request, so no partial results are
                    // returned.
                    throw new IllegalArgumentException("Invalid statistics field");
                }
                // For settings sum(amount) and count(id) the loop builds select sum(amount)
                // ,count(id) , with a comma placed before every column after the first.
                sql.append(field.getFun()).append("(").append(field.getFieldName()).append(")").append(" ");
                if (i != fields.size() - 1) {
                    sql.append(",");
                }
            }
            // The entity name is used as the table name, and the parsed filter is inserted as the
            // WHERE clause text.
            sql.append(" from ").append(entityName).append(" where ").append(filter);
            // Aggregates without GROUP BY return exactly one row, so only row 0 is read and column
            // i belongs to fields.get(i).
            List<Object[]> arrays = linkerDB.arrays(sql.toString());

            for (int i = 0; i < fields.size(); i++) {
                GridStatisticsField gridStatisticsField = fields.get(i);
                // The field's metadata supplies its label and its decimal digits.
                Field field = entity.getField(gridStatisticsField.getFieldName());
                // 无匹配记录时聚合结果为null
                Object raw = arrays.get(0)[i];
                // Going through toString accepts any numeric type the driver returns, e.g. a Long
                // 42 becomes 42.
                BigDecimal value = raw == null ? BigDecimal.ZERO : new BigDecimal(raw.toString());
                if (field.getDecimalExtra() != null) {
                    // With 2 digits, 3.14159 rounds to 3.14 and 2.005 to 2.01 under half-up
                    // rounding.
                    value = value.setScale(field.getDecimalExtra().getDigit(), BigDecimal.ROUND_HALF_UP);
                }
                GridStatisticsFieldResult result = new GridStatisticsFieldResult(
                        field.getLabel(),
                        FUN_MAP.get(gridStatisticsField.getFun()),
                        NumberUtil.decimalFormat(",###.##", value));
                results.add(result);
            }
        }

        return results;
    }

    /**
     * 保存字段
     *
     * @param entityName             entityName
     * @param gridStatisticsFields   字段
     */
    public void save(String entityName, List<GridStatisticsField> gridStatisticsFields) {
        // Upserts by entityName and current user, storing the whole list as JSON text; settings
        // are only checked when getResult reads them.
        Object[] params = new Object[]{entityName, UserContext.getUser()};
        Record record = linkerDB.record("select * from GridStatisticsFields " +
                "where entityName = ? and ownUser = ?", params);
        if (record == null) {
            record = new Record("GridStatisticsFields");
            record.setString("entityName", entityName);
            record.setId("ownUser", UserContext.getUser());
        }
        record.setString("statisticsFields", JSON.toJSONString(gridStatisticsFields));

        linkerDB.save(record);
    }
}
