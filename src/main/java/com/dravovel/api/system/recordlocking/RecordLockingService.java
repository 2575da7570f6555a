/*
 * Stores record-locking rules through LinkerDB and decides whether a record is locked by walking
 * its entity's rules in query order. A rule applies when the current user fits its scope, or the
 * rule has none, and either it has no condition or its parsed condition matches the record in a
 * query. checkLocking turns a hit into an ApplicationException carrying the rule's prompt.
 */
package com.dravovel.api.system.recordlocking;

import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.persistence.manage.Record;
import com.dravovel.program.service.condition.ConditionService;
import com.dravovel.system.exceptions.ApplicationException;
import com.dravovel.util.RecordUtil;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * @description: 数据锁定
 */

@Service
public class RecordLockingService {

    private static final Logger log = LoggerFactory.getLogger(RecordLockingService.class);

    @Resource
    LinkerDB linkerDB;

    @Resource
    ConditionService conditionService;

    public void save(Record record) {
        linkerDB.save(record);
    }

    public Record get(ID recordLockingId) {
        return linkerDB.find(recordLockingId);
    }

    public void delete(ID recordLockingId) {
        linkerDB.delete(recordLockingId);
    }

    // 返回第一条命中规则的锁定提示，未被锁定时返回 null
    public String getRecordLockingPrompt(ID recordId) {
        // Rules are selected by entity name, which is taken from the code embedded in the record
        // ID.
        Entity entity = MetadataHelper.checkAndGetEntity(recordId.getCode());
        List<Record> records = linkerDB.records("select * from RecordLocking where entityName = ?", entity.getName());
        for (Record record : records) {
            String condition = record.getString("condition");
            String lockPrompt = record.getString("lockPrompt");
            ID[] scopes = record.getIDArray("scope");
            // A null or empty scope covers every user. A user outside the scope only skips this
            // rule, and the loop goes on to the next one.
            if (scopes != null && scopes.length > 0) {
                if (!RecordUtil.userConformTo(scopes)) {
                    continue;
                }
            }
            // A rule with no condition locks every record of the entity for the users it covers.
            if (StringUtils.isEmpty(condition)) {
                return lockPrompt;
            }

            String parsedCondition = conditionService.parse(entity.getName(), condition);

            // The condition is ANDed with an id match, so a row comes back only if this exact
            // record satisfies it. For example, for entity Order with id field orderId the query
            // is: select orderId from Order where orderId = ? and <parsed condition>.
            Record findRecord = linkerDB.record(
                    "select " + entity.getIdField().getName() + " from " + entity.getName() + " where " + entity.getIdField().getName() +
                            " = ? and " + parsedCondition, recordId);
            if (findRecord != null) {
                return lockPrompt;
            }
        }
        return null;
    }

    // 对数据进行锁定判断
    public void checkLocking(ID recordId) {
        String prompt = getRecordLockingPrompt(recordId);
        // A matching rule whose lockPrompt is null or empty does not block, because only a
        // non-empty prompt throws.
        if (StringUtils.isNotEmpty(prompt)) {
            throw new ApplicationException(prompt);
        }
    }
}
