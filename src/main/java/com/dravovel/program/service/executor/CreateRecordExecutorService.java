/*
 * Creates a record in a configured target entity from the triggering record, at every timing. Each
 * rule copies either a source field or a script result into a target field. Rules marked as unique
 * together form a lookup, and creation is skipped when a target record with those values already
 * exists. The current user must also hold create permission on the target entity. An unknown
 * entity, missing rules or missing permission ends the call without creating anything.
 */
package com.dravovel.program.service.executor;

import com.alibaba.fastjson.JSON;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.permission.PermissionItem;
import com.dravovel.permission.PermissionManage;
import com.dravovel.persistence.manage.Record;
import com.dravovel.program.permission.PermissionItemManage;
import com.dravovel.program.service.EntityService;
import com.dravovel.util.AviatorUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CreateRecordExecutorService extends AbstractExecutorService<CreateRecordExecutorContent> {

    @Resource
    PermissionManage permissionManage;

    @Resource
    PermissionItemManage permissionItemManage;

    @Resource
    EntityService entityService;

    @Override
    void doExecute(Record sourceRecord, CreateRecordExecutorContent eventExecutorContent) {
        // 删除时记录已不存在，用删除前的记录
        Record completeRecord = Optional.ofNullable(linkerDB.find(sourceRecord.id(), new String[0])).orElse(sourceRecord);

        String targetEntityName = eventExecutorContent.getTargetEntity();
        List<CreateRecordItem> rules = eventExecutorContent.getRules();
        if (StringUtils.isEmpty(targetEntityName) || rules == null || rules.isEmpty()) {
            return;
        }
        if (MetadataHelper.getEntity(targetEntityName) == null) {
            return;
        }

        Entity targetEntity = MetadataHelper.getEntity(targetEntityName);
        PermissionItem permissionItem = permissionItemManage.permissionItemCreate(targetEntity);
        if (permissionManage.hasPermission(permissionItem)) {
            Record targetRecord = new Record(targetEntityName);
            rules.forEach(rule -> {
                if (StringUtils.isNotEmpty(rule.getFromField())) {
                    // fromField takes precedence over fromScript; a rule with neither leaves its
                    // target field unset.
                    targetRecord.set(rule.getTargetField(), completeRecord.get(rule.getFromField()));
                } else if (StringUtils.isNotEmpty(rule.getFromScript())) {
                    // The script receives the complete source record as its input.
                    targetRecord.set(rule.getTargetField(), AviatorUtil.execute(rule.getFromScript(), completeRecord));
                }
            });

            Map<String, Object> values = new HashMap<>();
            rules.forEach(rule -> {
                // Unique values are read back from the target record, so they reflect rule
                // results, including script output.
                if (rule.isUniqueness()) {
                    values.put(rule.targetField, targetRecord.get(rule.targetField));
                }
            });

            if (!values.isEmpty()) {
                StringBuilder sb = new StringBuilder("select ")
                        .append(targetEntity.getIdField().getName())
                        .append(" from ").append(targetEntityName)
                        .append(" where 1 = 1 ");
                // Each unique field adds "and field = ?". values.values() iterates the same
                // HashMap in the same order as forEach, so placeholders and parameters line up.
                // Example: {code: A1} gives select <id> from Target where 1 = 1  and code = ?.
                values.forEach((key, value) -> sb.append(" and ").append(key).append(" = ").append("?"));
                List<Record> records = linkerDB.query(sb.toString(), values.values().toArray())
                        .permission(false).records();
                if (!records.isEmpty()) {
                    log.warn("{} Automatically create an exception, the data already exists. 自动创建异常，数据已存在", sourceRecord.id());
                    return;
                }
            }

            // Reached only when no duplicate exists or no rule is marked unique.
            entityService.createOrUpdate(targetRecord);
        } else {
            log.warn("{} Automatically create an exception, user lacks permissions. 自动创建异常，用户无权限", sourceRecord.id());
        }
    }

    @Override
    CreateRecordExecutorContent getEventExecutorContent(String content) {
        return JSON.parseObject(content, CreateRecordExecutorContent.class);
    }

    @Override
    public EventType getEventType() {
        return EventType.CREATE_RECORD;
    }

    @Override
    public boolean support(EventTiming eventTiming) {
        // Runs at every timing, including delete.
        return true;
    }

}
