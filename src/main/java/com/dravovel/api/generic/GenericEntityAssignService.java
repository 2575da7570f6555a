/*
 * Reassigns a record by checking assign permission on it, reading it with findForUpdate, setting
 * its owning user and that user's department, saving it through EntityService and pushing an
 * ASSIGN notification to the new owner. The condition-based overload queries only the matching ids
 * and runs the single-record path on each. Both methods are @Transactional, so an exception
 * partway through rolls back the work done in that transaction.
 */
package com.dravovel.api.generic;

import com.dravovel.api.system.notification.NotificationService;
import com.dravovel.core.LinkerDB;
import com.dravovel.enums.NotificationType;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.condition.ConditionEntry;
import com.dravovel.pojo.notification.Notification;
import com.dravovel.program.cache.UserCache;
import com.dravovel.program.permission.PermissionCheck;
import com.dravovel.program.service.EntityService;
import com.dravovel.program.service.QueryService;
import com.dravovel.system.Beans;
import com.dravovel.system.UserContext;

import java.util.Date;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GenericEntityAssignService {
    private static final Logger log = LoggerFactory.getLogger(GenericEntityAssignService.class);
    @Resource
    PermissionCheck permissionCheck;
    @Resource
    LinkerDB linkerDB;
    @Resource
    UserCache userCache;
    @Resource
    QueryService queryService;
    @Resource
    NotificationService notificationService;

    @Transactional
    public void assign(ID recordId, ID userId) {
        permissionCheck.assign(recordId);
        Record record = linkerDB.findForUpdate(recordId);
        record.setId("ownUser", userId);
        // Department follows the new owner: assigning to a user in department D sets ownDept to D,
        // whatever the record held before.
        record.setId("ownDept", userCache.getDept(userId));
        Beans.get(EntityService.class).createOrUpdate(record);
        // Runs only after the save succeeds, so a failed save never notifies.
        pushNotification(recordId, userId);
    }

    @Transactional
    public void assign(String entityName, ConditionEntry conditionEntry, ID userId) {
        // A direct this.assign call would bypass Spring's transactional proxy, so the loop calls
        // the bean looked up from Beans.get instead.
        queryService.queryOnlyId(entityName, conditionEntry).forEach(record -> Beans.get(GenericEntityAssignService.class).assign(record.id(), userId));
    }

    private void pushNotification(ID recordId, ID userId) {
        // Sender is the requesting user, recipient is the new owner.
        Notification notification = new Notification(NotificationType.ASSIGN, "你收到一条记录分配通知", UserContext.getUser(), userId, recordId, new Date());
        notificationService.push(notification);
    }

}
