/*
 * Builds SQL select strings from an entity's metadata and a QueryParam, then runs them through
 * LinkerDB to return paged or flat record lists. It also walks the detail-entity records of a main
 * record and tests whether one record satisfies a condition. Both pageList and list go through
 * querySql. Column and sort names from the request are checked against the entity's metadata
 * before they are placed in the SQL, and the sort direction is limited to asc or desc.
 */
package com.dravovel.api.generic;

import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.persistence.manage.Page;
import com.dravovel.persistence.manage.Record;
import com.dravovel.persistence.manage.query.BaseQuery;
import com.dravovel.pojo.QueryParam;
import com.dravovel.pojo.QuerySort;
import com.dravovel.pojo.condition.ConditionEntry;
import com.dravovel.program.service.EntityService;
import com.dravovel.program.service.condition.ConditionService;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GenericEntityService {
    private static final Logger log = LoggerFactory.getLogger(GenericEntityService.class);

    @Resource
    LinkerDB linkerDB;

    @Resource
    ConditionService conditionService;
    @Resource
    EntityService entityService;

    public Page<Record> pageList(String entity, QueryParam queryParam) {
        // The LIMIT clause is left out here because pagedRecords applies the page and page size
        // itself.
        String querySql = querySql(entity, queryParam, false);

        Boolean checkRecycleBin = queryParam.getCheckRecycleBin();

        // A null recycle-bin flag is treated as true, so the check is on unless the caller sets it
        // to false.
        BaseQuery baseQuery = linkerDB.query(querySql)
                .checkRecycleBin(checkRecycleBin == null || checkRecycleBin);
        return baseQuery.pagedRecords(queryParam.getPage(), queryParam.getPageSize());
    }

    public List<Record> list(String entity, QueryParam queryParam) {
        // Here querySql adds LIMIT itself, so the result holds at most one page when page and
        // pageSize are both positive.
        String querySql = querySql(entity, queryParam, true);
        return linkerDB.records(querySql);
    }

    /**
     * 处理相关联的明细实体记录
     */
    public void dealDetailsRecord(ID mainId, Consumer<Record> consumer) {
        // Each detail entity is queried by its mainId column. The consumer receives one record at
        // a time, holding only the detail's id field, in the order the detail entities are listed.
        Entity mainEntity = MetadataHelper.getEntity(mainId.getCode());
        if (mainEntity.getDetailEntities() != null) {
            for (Entity detailEntity : mainEntity.getDetailEntities()) {
                var records = linkerDB.records("select "
                        + detailEntity.getIdField().getName() + " from " + detailEntity.getName() + " where mainId = ?", mainId);
                for (Record detailRecord : records) {
                    consumer.accept(detailRecord);
                }
            }
        }
    }

    public boolean idMeetsTheConditionEntry(ID recordId, ConditionEntry conditionEntry) {
        Entity entity = MetadataHelper.checkAndGetEntity(recordId.getCode());
        String conditionResult = conditionService.parse(entity.getName(), conditionEntry);
        // The parsed condition is wrapped in parentheses so that an OR inside it cannot widen the
        // match beyond the one id. With limit 0,1 the size is 0 or 1.
        int count =
                linkerDB.queryNoPermission(String.format("select %s from %s where %s=? and (%s) limit 0,1", entity.getIdField().getName(), entity.getName(), entity.getIdField().getName(), conditionResult), recordId)
                        .records().size();
        return count > 0;
    }

    /**
     * 构建查询语句
     */
    protected String querySql(String entity, QueryParam queryParam, boolean containLimit) {
        var gridColumns = queryParam.getColumns();
        Entity metaEntity = MetadataHelper.checkAndGetEntity(entity);
        StringBuilder sql = new StringBuilder("select ")
                .append(metaEntity.getIdField().getName()).append(", ");
        sql.append(gridColumns.stream().map(gridColumn -> {
            String columnName = checkField(metaEntity, gridColumn.getName());
            // A label field is selected twice, plain and with a leading ampersand. For example, a
            // label column "name" becomes "name,&name".
            if (MetadataHelper.isLabelField(metaEntity.getField(columnName))) {
                return columnName + ",&" + columnName;
            }
            return columnName;
        }).collect(Collectors.joining(",")));
        sql.append(" from ").append(entity);
        if (queryParam.getConditionEntry() != null) {
            String condition = conditionService.parse(entity, queryParam.getConditionEntry());
            // An empty parsed condition adds no WHERE clause, so every row of the entity is
            // selected.
            if (StringUtils.isNotEmpty(condition)) {
                sql.append(" where ").append(condition);
            }
        }
        //  排序
        QuerySort querySort = queryParam.getSort();
        if (querySort != null) {
            String field = querySort.getField();
            String order = querySort.getOrder();
            if (StringUtils.isNotEmpty(field)) {
                sql.append(" ORDER BY ").append(checkField(metaEntity, field));
                if (StringUtils.isNotEmpty(order)) {
                    // Strips "end" so that "ascend" becomes "asc" and "descend" becomes "desc".
                    // Any value that does not reduce to asc or desc throws before it reaches the
                    // SQL.
                    String direction = order.replace("end", "").trim();
                    if (!"asc".equalsIgnoreCase(direction) && !"desc".equalsIgnoreCase(direction)) {
                        throw new IllegalArgumentException("Unsupported sort order: " + order);
                    }
                    sql.append(" ").append(direction);
                }
            }
        }
        // The offset is pageSize times (page - 1). For example, page 3 with size 20 gives LIMIT
        // 40,20. Nothing is added unless containLimit is set and both numbers are positive.
        if (queryParam.getPage() > 0 && queryParam.getPageSize() > 0 && containLimit) {
            sql.append(" LIMIT ")
                    .append(queryParam.getPageSize() * (queryParam.getPage() - 1))
                    .append(",")
                    .append(queryParam.getPageSize());
        }
        return sql.toString();
    }

    /**
     * Accepts the entity's id field name or any field the entity contains, and throws for null or
     * any other name. As a result, only names known to the metadata are concatenated into the SQL.
     */
    private static String checkField(Entity entity, String fieldName) {
        if (fieldName == null
                || !(fieldName.equals(entity.getIdField().getName()) || entity.containField(fieldName))) {
            throw new IllegalArgumentException("Unknown field: " + fieldName);
        }
        return fieldName;
    }
}
