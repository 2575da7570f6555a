/*
 * Assigns the triggering record to the user named in the executor's JSON content, on create and
 * update. The current user's assign permission is checked first, on the source entity and for this
 * specific record. Without that permission, a warning is logged and nothing is assigned.
 */
package com.dravovel.program.service.executor;

import com.alibaba.fastjson.JSON;
import com.dravovel.api.generic.GenericEntityAssignService;
import com.dravovel.metadata.manage.ID;
import com.dravovel.permission.PermissionManage;
import com.dravovel.persistence.manage.Record;
import com.dravovel.program.permission.PermissionItemManage;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AssignRecordExecutorService extends AbstractExecutorService<AssignRecordExecutorContent> {

    @Resource
    PermissionManage permissionManage;

    @Resource
    PermissionItemManage permissionItemManage;

    @Resource
    GenericEntityAssignService assignService;

    @Override
    void doExecute(Record sourceRecord, AssignRecordExecutorContent eventExecutorContent) {
        // Permission is checked for this record's ID, not only for the entity as a whole.
        boolean hasPermission = permissionManage.hasPermission(permissionItemManage.permissionItemAssign(sourceRecord.getEntity()), sourceRecord.id());
        if (hasPermission) {
            // The content's userId is wrapped into an ID and passed as the assignee.
            assignService.assign(sourceRecord.id(), ID.id(eventExecutorContent.userId));
        } else {
            log.warn("{} Automatically assign an exception, user lacks permissions. 自动分配异常，用户无权限", sourceRecord.id());
        }
    }

    @Override
    AssignRecordExecutorContent getEventExecutorContent(String content) {
        return JSON.parseObject(content, AssignRecordExecutorContent.class);
    }

    @Override
    public EventType getEventType() {
        return EventType.ASSIGN_RECORD;
    }

    @Override
    public boolean support(EventTiming eventTiming) {
        // Delete is excluded, so the base execute returns for deletions before any condition check
        // or content parsing.
        return eventTiming != EventTiming.ON_DELETE;
    }

}
