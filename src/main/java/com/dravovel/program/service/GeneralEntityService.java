/*
 * Saves and deletes entity records together with the work around persistence: filling audit and
 * owner fields, computing calculated fields, checking record locks, and firing create, update or
 * delete events. Every createOrUpdate overload ends in the three-argument version. That version
 * runs defaults, calculation and the before-hook, then inserts or updates through linkerDB and
 * runs the after-hook. The detail-aware overload saves the main record and then brings the detail
 * rows in line with the given list. Deletion is soft (recycle bin fields) or hard, and it covers
 * detail records too.
 */
package com.dravovel.program.service;

import com.dravovel.api.generic.GenericEntityService;
import com.dravovel.api.system.recordlocking.RecordLockingService;
import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.persistence.manage.Record;
import com.dravovel.program.cache.UserCache;
import com.dravovel.program.manager.limitation.RecordUpdateChainTracingRestrictionManager;
import com.dravovel.program.manager.queuetask.QueueTaskManager;
import com.dravovel.program.manager.queuetask.RecordUpdateLogTaskProcessor;
import com.dravovel.program.service.executor.CalculateFieldExecutor;
import com.dravovel.program.service.executor.EventExecutorManager;
import com.dravovel.program.service.executor.EventTiming;
import com.dravovel.program.service.serialnumber.SerialNumberService;
import com.dravovel.system.UserContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Primary
public class GeneralEntityService {
    private static final Logger log = LoggerFactory.getLogger(GeneralEntityService.class);

    @Resource protected LinkerDB linkerDB;
    @Resource private UserCache userCache;
    @Resource private CalculateFieldExecutor calculateFieldExecutor;
    @Resource EventExecutorManager eventExecutorManager;
    @Resource SerialNumberService serialNumberService;
    @Resource RecordLockingService recordLockingService;
    @Resource QueueTaskManager queueTaskManager;
    @Resource RecordUpdateLogTaskProcessor recordUpdateLogTaskProcessor;

    @Resource EntityService entityService;
    @Resource GenericEntityService genericEntityService;

    /**
     * Saves with no triggering event and with permission checking switched on.
     */
    @Transactional
    public void createOrUpdate(Record record) {
        this.createOrUpdate(record, null, true);
    }

    /**
     * 更新主数据的同时同步更新它的从数据(级联操作)
     * @param record 主记录
     * @param details 从纪录列表
     */
    @Transactional
    public void createOrUpdate(Record record, List<Record> details) {
        // The main record is saved before its details; record.id() is read after this call for
        // each detail's mainId.
        this.createOrUpdate(record, null, true);

        Entity entity = record.getEntity();
        // If the entity has no detail entities, the details list is not touched at all.
        if (entity.getDetailEntities() != null) {
            List<ID> detailIds = new ArrayList<>();
            // 找出已经有的从纪录ID
            for (Entity detailEntity : entity.getDetailEntities()) {
                // Gathers the ids of every existing detail row across all detail entities into one
                // list, matched on mainId.
                linkerDB.records("select " + detailEntity.getIdField().getName() + " from " + detailEntity.getName() + " where mainId=?", record.id())
                        .forEach(detailRecord -> detailIds.add(detailRecord.id()));
            }
            // 根据传入的最新的从纪录列表更新或插入从纪录
            for (Record detailRecord : details) {
                // Links each incoming detail to the main record before saving it.
                detailRecord.set("mainId", record.id());
                entityService.createOrUpdate(detailRecord);
                // Whatever stays in detailIds afterwards is deleted, for example existing {A,B,C}
                // with incoming A and a new D leaves B and C to delete.
                detailIds.remove(detailRecord.id());
            }
            // 删除残留的从纪录
            entityService.delete(detailIds.toArray(new ID[0]));
        }
    }

    /**
     * 创建/更新 Record
     * @param record
     * @param eventID 触发本次更新事件的事件ID
     */
    @Transactional
    public void createOrUpdate(Record record, ID eventID) { this.createOrUpdate(record, eventID, true); }

    /**
     * 创建/更新 Record
     * @param record
     * @param eventID 触发本次更新事件的事件ID
     * @param enablePermission 是否检查权限
     */
    @Transactional
    public void createOrUpdate(Record record, ID eventID, boolean enablePermission) {
        // Only existing records go through the no-change and chain-limit checks; a new record
        // always goes on to be inserted.
        if (record.id() != null) {
            if (!record.isModified()) {
                // 没有修改，直接跳过
                return;
            }
            // 判断记录的修改是否达到了限制
            boolean reachingTheLimit = RecordUpdateChainTracingRestrictionManager.reachingTheLimit(record.id(), eventID);
            // When the restriction manager reports the limit for this record and event, the save
            // is skipped and only logged, so a chain of event-driven updates goes no further.
            if (reachingTheLimit) {
                log.info("## EVENT EXECUTOR IGNORE ##, RID:{}, EID:{}", record.getName() + "#" + record.id(), eventID);
                return;
            }
        }

        // The order matters: defaults first, then calculated fields that may use them, then the
        // before-hook, which sees the final values.
        this.setDefaultValue(record);
        calculateFieldExecutor.execute(record);
        this.createOrUpdateBefore(record);
        // 更新or插入
        if (record.id() != null) { // update
            // The lock check runs before the write, so a locked record is not updated.
            recordLockingService.checkLocking(record.id()); // 检查锁，是否可以更新
            linkerDB.update(record, enablePermission);
            this.createOrUpdateAfter(record, false);
            // The update log and the ON_UPDATE event apply only to customizable entities; the log
            // is queued as a task carrying eventID rather than written here.
            if (record.getEntity().isCustomizable()) {
                // 记录更新日志，并触发"更新时"事件
                queueTaskManager.enqueue(recordUpdateLogTaskProcessor.generateTask(record, eventID));
                eventExecutorManager.execute(record, EventTiming.ON_UPDATE);
            }
        } else { // insert
            // Serial numbers are filled only on insert, after calculation and before the row is
            // written.
            serialNumberService.fillSerialNumber(record);
            linkerDB.insert(record, enablePermission);
            this.createOrUpdateAfter(record, true);
            if (record.getEntity().isCustomizable()) {
                // 触发"创建时"事件
                eventExecutorManager.execute(record, EventTiming.ON_CREATE);
            }
        }
    }

    /**
     * Deletes a record and its details, either by marking them deleted or by removing them, then
     * fires ON_DELETE.
     */
    @Transactional
    public void delete(ID id) {
        recordLockingService.checkLocking(id); // 检查锁，是否可以删除
        // Loaded before any change, so the ON_DELETE event at the end still gets the record's
        // values even after a hard delete.
        Record record = linkerDB.findForUpdate(id);

        // Soft delete happens only when the recycle bin is enabled and both deletedBy and
        // deletedTime fields exist; any other case removes the rows.
        if (record.getEntity().isEnableRecycleBin()
                && record.getEntity().containField("deletedBy")
                && record.getEntity().containField("deletedTime")) {
            // The row is kept and only marked with the current user and time.
            record.setId("deletedBy", UserContext.getUser());
            record.setDatetime("deletedTime", new Date());
            linkerDB.update(record);

            // 从纪录
            genericEntityService.dealDetailsRecord(id, detailRecord -> {
                // Detail records are marked in the same way as the main record.
                detailRecord.setId("deletedBy", UserContext.getUser());
                detailRecord.setDatetime("deletedTime", new Date());
                linkerDB.update(detailRecord);
            });
        } else {
            // Hard delete: the main row is removed first, then each detail row.
            linkerDB.delete(id);
            // 删除从纪录
            genericEntityService.dealDetailsRecord(id, detailRecord -> linkerDB.delete(detailRecord.id()));
        }

        // 触发"删除时"事件
        eventExecutorManager.execute(record, EventTiming.ON_DELETE);
    }

    // 为默认字段赋值
    protected void setDefaultValue(Record record) {
        Entity entity = record.getEntity();
        ID user = UserContext.getUser();

        // A new record gets the current user as creator, updater and owner, plus a creation time.
        if (record.id() == null) {
            // 新建记录
            if (entity.containField("createdBy")) {
                record.set("createdBy", user);
            }
            if (entity.containField("createdTime")) {
                record.set("createdTime", new Date());
            }
            if (entity.containField("updatedBy")) {
                record.set("updatedBy", user);
            }
            if (entity.containField("ownUser")) {
                record.set("ownUser", user);
            }
            // ownDept is filled from the user's department only when the caller left it empty.
            if (entity.containField("ownDept") && record.isNull("ownDept")) {
                record.set("ownDept", userCache.getDept(user));
            }
        }

        // Runs on every save, new or existing, so updatedBy and updatedTime always show the
        // current user and time.
        if (entity.containField("updatedBy")) {
            record.set("updatedBy", user);
        }
        if (entity.containField("updatedTime")) {
            record.set("updatedTime", new Date());
        }
    }

    // 数据保存前调用
    protected void createOrUpdateBefore(Record record) { }

    // 数据保存后调用
    protected void createOrUpdateAfter(Record record, boolean isCreate) { }
}
