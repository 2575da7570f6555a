/*
 * Serves the recycle bin for generic entities: listing, restore and permanent delete each first
 * rewrite the query so it matches only soft-deleted rows, those whose deletedTime and deletedBy
 * are both set. Restore clears those two fields on each matched record and on its detail rows,
 * then passes the record to entityService. Delete removes each matched record and its detail rows.
 * Both reach detail rows through dealDetailsRecord, which finds them by mainId.
 */
package com.dravovel.api.generic;

import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.persistence.manage.Page;
import com.dravovel.persistence.manage.Record;
import com.dravovel.persistence.manage.query.BaseQuery;
import com.dravovel.pojo.QueryParam;
import com.dravovel.pojo.condition.ConditionEntry;
import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GenericEntityRecycleBinService extends GenericEntityService {
    private static final Logger log = LoggerFactory.getLogger(GenericEntityRecycleBinService.class);

    /**
     * The caller's QueryParam is changed in place before the inherited paging runs, so the same
     * object carries the deleted-only filter afterwards.
     */
    @Override
    public Page<Record> pageList(String entity, QueryParam queryParam) {
        // 合并默认查询条件
        addDefaultConditions(queryParam);
        return super.pageList(entity, queryParam);
    }

    public void doRestore(String entity, QueryParam queryParam) {
        // 合并默认查询条件
        addDefaultConditions(queryParam);
        // addDefaultConditions has already replaced a null checkRecycleBin with false, so the null
        // branch of the check below cannot apply here; an explicit true from the caller is kept.
        String querySql = querySql(entity, queryParam, false);
        Boolean checkRecycleBin = queryParam.getCheckRecycleBin();
        BaseQuery baseQuery = linkerDB.query(querySql)
                .checkRecycleBin(checkRecycleBin == null || checkRecycleBin);
        var records = baseQuery.records();
        for (Record record : records) {
            // Clearing both fields takes the row out of the deletedTime and deletedBy NNIL filter,
            // so a restored record no longer appears in the recycle bin.
            record.set("deletedBy", null, true);
            record.set("deletedTime", null, true);
            linkerDB.update(record, false);
            // Detail records arrive holding only their id column as queried, plus the two fields
            // set here.
            dealDetailsRecord(record.id(), detailRecord -> {
                detailRecord.set("deletedBy", null, true);
                detailRecord.set("deletedTime", null, true);
                linkerDB.update(detailRecord, false);
            });
            entityService.createOrUpdate(record);
        }
    }

    public void doDelete(String entity, QueryParam queryParam) {
        // 合并默认查询条件
        addDefaultConditions(queryParam);
        String querySql = querySql(entity, queryParam, false);
        Boolean checkRecycleBin = queryParam.getCheckRecycleBin();
        BaseQuery baseQuery = linkerDB.query(querySql)
                .checkRecycleBin(checkRecycleBin == null || checkRecycleBin);
        var records = baseQuery.records();
        // Each main record is deleted before its detail rows are looked up; that lookup only needs
        // the main id, not the main row.
        records.forEach(record -> {
            linkerDB.delete(record.id(), false);
            dealDetailsRecord(record.id(), detailRecord -> linkerDB.delete(detailRecord.id(), false));
        });
    }

    @Override
    public void dealDetailsRecord(ID mainId, Consumer<Record> consumer) {
        // Detail entities come from the main entity's metadata, resolved from the code inside the
        // ID. Recycle-bin checking is off so soft-deleted detail rows are found too, and only the
        // id column is selected; without detail entities nothing happens.
        Entity mainEntity = MetadataHelper.getEntity(mainId.getCode());
        if (mainEntity.getDetailEntities() != null) {
            for (Entity detailEntity : mainEntity.getDetailEntities()) {
                BaseQuery baseQuery = linkerDB.query("select "
                                + detailEntity.getIdField().getName() + " from " + detailEntity.getName() + " where mainId = ?", mainId)
                        .checkRecycleBin(false);
                var records = baseQuery.records();
                for (Record detailRecord : records) {
                    consumer.accept(detailRecord);
                }
            }
        }
    }

    private void addDefaultConditions(QueryParam queryParam) {
        ConditionEntry conditionEntry = queryParam.getConditionEntry();
        // The caller's condition, if any, becomes a child of a new AND entry, so the deleted-only
        // items are combined with it rather than replacing it; calling this twice on one
        // QueryParam nests the earlier wrapper again.
        ConditionEntry finalConditionEntry = new ConditionEntry();
        finalConditionEntry.setType("AND");
        finalConditionEntry.setConditionEntries(new ArrayList<>());
        if (conditionEntry != null) {
            finalConditionEntry.getConditionEntries().add(conditionEntry);
        }
        // 回收站查询的就是已删除的记录，未指定时不排除它们
        if (queryParam.getCheckRecycleBin() == null) {
            queryParam.setCheckRecycleBin(false);
        }
        // 只查询已删除时间和已删除人都不为空的记录
        var conditionItems = new ArrayList<ConditionItem>();
        //已删除时间条件
        var deletedTimeConditionItem = new ConditionItem();
        deletedTimeConditionItem.setField("deletedTime");
        deletedTimeConditionItem.setOperator(Operator.NNIL);
        conditionItems.add(deletedTimeConditionItem);
        //已删除人条件
        var deletedByConditionItem = new ConditionItem();
        deletedByConditionItem.setField("deletedBy");
        deletedByConditionItem.setOperator(Operator.NNIL);
        conditionItems.add(deletedByConditionItem);
        finalConditionEntry.setConditionItems(conditionItems);
        queryParam.setConditionEntry(finalConditionEntry);
    }
}
