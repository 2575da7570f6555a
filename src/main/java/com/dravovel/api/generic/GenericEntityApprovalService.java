/*
 * Runs the approval workflow for generic entity records: submitting, approving or rejecting,
 * revoking the latest step, and building the data an approval page shows. Each write call (submit,
 * approval, revoke) first claims a per-record lock in a static in-memory set and releases it in a
 * finally block. dealApprovalHistory then writes the new ApprovalHistory row and updates the
 * record's approval fields. The read methods rebuild the steps a record can move to, keeping only
 * those whose stored condition the record meets. Participants are notified through
 * NotificationService.
 */
package com.dravovel.api.generic;

import cn.hutool.core.collection.ConcurrentHashSet;

import com.alibaba.fastjson.JSON;
import com.dravovel.api.system.approval.ApprovalProcessService;
import com.dravovel.api.system.notification.NotificationService;
import com.dravovel.core.LinkerDB;
import com.dravovel.dto.ApprovalHistoryDTO;
import com.dravovel.dto.UserDTO;
import com.dravovel.enums.ApprovalState;
import com.dravovel.enums.NotificationType;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.approval.ApprovalOperationInfo;
import com.dravovel.pojo.approval.ApprovalProcess;
import com.dravovel.pojo.approval.ApprovalProcessStep;
import com.dravovel.pojo.approval.ApprovalProcessStepNode;
import com.dravovel.pojo.condition.ConditionEntry;
import com.dravovel.pojo.notification.Notification;
import com.dravovel.program.service.GeneralEntityService;
import com.dravovel.system.UserContext;
import com.dravovel.system.exceptions.ApprovalException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GenericEntityApprovalService {
    private static final Logger log = LoggerFactory.getLogger(GenericEntityApprovalService.class);
    /**
     * Holds one "APPROVAL:<recordId>" key for each record whose approval is being changed; because
     * it is static and in memory, it only blocks concurrent calls within this process.
     */
    private static final Set<String> SET = new ConcurrentHashSet<>();
    @Resource
    LinkerDB linkerDB;
    @Resource
    ApprovalProcessService approvalProcessService;
    @Resource
    GenericEntityService genericEntityService;
    @Resource
    GeneralEntityService generalEntityService;
    @Resource
    NotificationService notificationService;

    /**
     * Submits a record into a process; the caller's history record must already carry
     * relateRecord, approvalState, approvalProcess and the chosen next step and approvers.
     */
    @Transactional
    public void submit(Record history) {
        String relateRecord = history.getString("relateRecord");
        // Called before the try so that a caller rejected by the lock never reaches the finally
        // and cannot release a lock held by another call.
        checkApproval(relateRecord);
        try {
            dealApprovalHistory(history);
        } finally {
            SET.remove(lockKey(relateRecord));
        }
    }

    /**
     * Records an approve or reject decision by the current user on the record named in history.
     */
    @Transactional
    public void approval(Record history) {
        String relateRecord = history.getString("relateRecord");
        checkApproval(relateRecord);
        try {
            Record record = linkerDB.find(ID.id(relateRecord), "currentApprovalProcessStep", "nextApprover");
            // The page's step must still be the record's current step; otherwise another action
            // has moved the record on since the page was loaded.
            if (!Objects.equals(record.getId("currentApprovalProcessStep"), history.getId("approvalProcessStep"))) {
                throw new ApprovalException("审批流程已更新，请刷新页面");
            }
            // Only users listed as the record's next approvers may act; an empty approver list
            // also counts as a stale page.
            if (record.getIDArray("nextApprover") == null || !Arrays.asList(record.getIDArray("nextApprover")).contains(UserContext.getUser())) {
                throw new ApprovalException("审批流程已更新，请刷新页面");
            }
            // The decision is tied to the most recent process that any earlier history row of this
            // record names; submit rows carry it, so a record never submitted has none and is
            // refused.
            List<Record> records = linkerDB.records("select approvalProcess from ApprovalHistory where relateRecord = ? and approvalProcess is not null order by createdTime desc limit 1", relateRecord);
            if (records.isEmpty()) {
                log.error("没有找到审批流程");
                throw new ApprovalException("没有找到审批流程");
            }
            history.setId("approvalProcess", records.get(0).getId("approvalProcess"));
            dealApprovalHistory(history);
        } finally {
            SET.remove(lockKey(relateRecord));
        }
    }

    /**
     * Undoes the latest history entry of a record, and only when the current user made it; it
     * writes a REVOKE row instead of deleting anything.
     */
    @Transactional
    public void revoke(ID historyId) {
        // The history is loaded before the lock is taken because the lock key comes from its
        // relateRecord.
        Record history = linkerDB.find(historyId, false);
        String relateRecord = history.getString("relateRecord");
        checkApproval(relateRecord);
        try {
            // Ties on createdTime are broken by the higher id, so exactly one row counts as the
            // latest.
            List<Record> records = linkerDB.records("select * from ApprovalHistory where relateRecord =? order by createdTime desc, approvalHistoryId desc limit 1", relateRecord);
            if (records.isEmpty()) {
                throw new ApprovalException("审批历史已更新，请刷新重试");
            }
            Record lastHistoryRecord = records.get(0);
            // Revoking an older entry, or another user's entry, is refused as stale.
            if (!lastHistoryRecord.id().equals(historyId) || !UserContext.getUser().equals(lastHistoryRecord.getId("approver"))) {
                throw new ApprovalException("审批历史已更新，请刷新重试");
            }
            Record record = linkerDB.find(ID.id(relateRecord));
            // The entry just before the revoked one, by id, supplies the state to restore.
            List<Record> preHistoryRecords = linkerDB.records("select * from ApprovalHistory where relateRecord =? and approvalHistoryId < ?order by approvalHistoryId desc limit 1", relateRecord, historyId);
            Record revokeHistory = new Record("ApprovalHistory");
            revokeHistory.setId("approver", UserContext.getUser());
            revokeHistory.setString("relateRecord", relateRecord);
            revokeHistory.setDatetime("createdTime", new Date());
            revokeHistory.setString("approvalState", ApprovalState.REVOKE.name());
            revokeHistory.setId("approvalProcess", lastHistoryRecord.getId("approvalProcess"));
            revokeHistory.setId("approvalProcessStep", lastHistoryRecord.getId("approvalProcessStep"));
            // With no earlier entry, or when the revoked entry is the submit itself, the record
            // returns to DRAFT with every approval field cleared, so it can be submitted again.
            if (preHistoryRecords.isEmpty() || lastHistoryRecord.getString("approvalState").equals(ApprovalState.SUBMIT.name())) {
                record.setString("approvalState", ApprovalState.DRAFT.name());
                record.set("currentApprovalProcessStep", null);
                record.set("nextApprover", null);
                record.setDatetime("recentApprovalTime", null);
                record.setId("recentApprover", null);
            } else {
                Record preHistoryRecord = preHistoryRecords.get(0);
                revokeHistory.set("nextApprover", preHistoryRecord.getIDArray("nextApprover"));
                revokeHistory.set("nextApprovalProcessStep", preHistoryRecord.get("nextApprovalProcessStep"));
                record.setString("approvalState", ApprovalState.PENDING.name());
                record.set("currentApprovalProcessStep", preHistoryRecord.get("nextApprovalProcessStep"));
                record.set("nextApprover", preHistoryRecord.getIDArray("nextApprover"));
                record.setDatetime("recentApprovalTime", new Date());
                record.setId("recentApprover", UserContext.getUser());
            }
            generalEntityService.createOrUpdate(record, null, false);
            generalEntityService.createOrUpdate(revokeHistory);
        } finally {
            SET.remove(lockKey(relateRecord));
        }
    }

    /**
     * Tells the page what the current user may do with a record: submit, approve, or neither, plus
     * the processes or steps to offer.
     */
    public ApprovalOperationInfo getApprovalOperationInfo(ID id) {
        Record record = linkerDB.find(id, "currentApprovalProcessStep", "approvalState", "ownUser", "nextApprover");
        String approvalState = record.getString("approvalState");
        ApprovalOperationInfo info = new ApprovalOperationInfo();
        // An empty or missing state counts as DRAFT; any other value must be an ApprovalState name
        // or valueOf throws.
        info.setApprovalState(StringUtils.isEmpty(approvalState) ? ApprovalState.DRAFT : ApprovalState.valueOf(approvalState));
        // Draft and rejected records can only be submitted, and only by their owner, who is
        // offered the active processes whose conditions the record meets.
        if (info.getApprovalState() == ApprovalState.DRAFT || info.getApprovalState() == ApprovalState.REJECTED) {
            ID ownUser = record.getId("ownUser");
            ID user = UserContext.getUser();
            if (ownUser.equals(user)) {
                info.setAllowSubmit(true);
                info.setApprovalProcesses(getApprovalProcesses(id));
            }
        } else if (ApprovalState.valueOf(approvalState) == ApprovalState.PENDING) {
            ID[] nextApprover = record.getIDArray("nextApprover");
            ID currentApprovalProcessStep = record.getId("currentApprovalProcessStep");
            if (nextApprover != null && nextApprover.length > 0 && currentApprovalProcessStep != null) {
                ID user = UserContext.getUser();
                // The current step is shown to every viewer, but buildApprovalProcessStep returns
                // null when the record no longer meets the step's condition.
                info.setCurrentApprovalProcessStep(buildApprovalProcessStep(currentApprovalProcessStep, id));
                for (ID approver : nextApprover) {
                    if (approver.equals(user)) {
                        info.setAllowApprove(true);
                        //审批流程步骤信息
                        info.setNextApprovalProcessSteps(getNextApprovalProcessSteps(currentApprovalProcessStep, id));
                        break;
                    }
                }
            }
        }
        return info;
    }

    /**
     * Lists the starting steps of a process for a record, leaving out steps whose condition the
     * record does not meet.
     */
    public List<ApprovalProcessStep> getRootApprovalProcessSteps(ID approvalProcessId, ID recordId) {
        List<ApprovalProcessStepNode> approvalProcessStepNodes = approvalProcessService.rootNodes(approvalProcessId);
        List<ApprovalProcessStep> approvalProcessSteps = new ArrayList<>();
        for (ApprovalProcessStepNode node : approvalProcessStepNodes) {
            ApprovalProcessStep approvalProcessStep = buildApprovalProcessStep(ID.id(node.getId()), recordId);
            if (approvalProcessStep == null)
                continue;
            approvalProcessSteps.add(approvalProcessStep);
        }
        return approvalProcessSteps;
    }

    /**
     * Builds the record's approval timeline in ascending creation order, with one DTO per
     * ApprovalHistory row.
     */
    public List<ApprovalHistoryDTO> getApprovalHistory(ID id) {
        List<ApprovalHistoryDTO> approvalHistories = new ArrayList<>();
        Record record = linkerDB.find(id, "ownUser", "approvalState", "createdTime");
        // The relateRecord column holds the record id as a string, so the id value is converted
        // with + "" before it is bound.
        List<Record> historyRecords = linkerDB.records("select &* from ApprovalHistory where relateRecord = ? order by createdTime asc", id.getValue() + "");
        for (int i = 0; i < historyRecords.size(); i++) {
            Record historyRecord = historyRecords.get(i);
            ApprovalHistoryDTO approvalHistory = new ApprovalHistoryDTO();
            approvalHistory.setApprovalHistoryId(historyRecord.id());
            approvalHistory.setApprovalProcess(historyRecord.getJSONObject("approvalProcess"));
            approvalHistory.setApprover(new UserDTO(historyRecord.getId("approver")));
            approvalHistory.setApprovalProcessStep(historyRecord.getJSONObject("approvalProcessStep"));
            approvalHistory.setAttachments(historyRecord.getArray("attachments"));
            approvalHistory.setImages(historyRecord.getArray("images"));
            approvalHistory.setRemark(historyRecord.getString("remark"));
            approvalHistory.setCreatedTime(historyRecord.getDate("createdTime"));
            List<UserDTO> nextApprovers = new ArrayList<>();
            if (historyRecord.getIDArray("nextApprover") != null) {
                for (ID nextApprover : historyRecord.getIDArray("nextApprover")) {
                    nextApprovers.add(new UserDTO(nextApprover));
                }
            }
            approvalHistory.setNextApprover(nextApprovers);
            approvalHistory.setNextApprovalProcessStep(historyRecord.getJSONObject("nextApprovalProcessStep"));
            approvalHistory.setApprovalState(ApprovalState.valueOf(historyRecord.getString("approvalState")));
            approvalHistories.add(approvalHistory);
            // Revoke is offered only on the last row when it is not itself a REVOKE and the
            // current user wrote it, which matches the checks revoke() makes on the server.
            approvalHistory.setAllowRevoke(i == historyRecords.size() - 1 && !historyRecord.getString("approvalState").equals(ApprovalState.REVOKE.name()) && historyRecord.getId("approver").equals(UserContext.getUser()));
        }
        // A record still in draft, or never submitted, gets a final DRAFT entry showing its owner
        // and creation time.
        if (record.isNull("approvalState") || record.getString("approvalState").equals(ApprovalState.DRAFT.name())) {
            ApprovalHistoryDTO approvalHistory = new ApprovalHistoryDTO();
            approvalHistory.setApprovalState(ApprovalState.DRAFT);
            approvalHistory.setApprover(new UserDTO(record.getId("ownUser")));
            approvalHistory.setCreatedTime(record.getDate("createdTime"));
            approvalHistories.add(approvalHistory);
        }
        return approvalHistories;
    }

    /**
     * Returns the activated processes defined for the record's entity; a process with an empty
     * condition applies to every record, and any other condition is parsed as a ConditionEntry
     * JSON and tested against the record.
     */
    private List<ApprovalProcess> getApprovalProcesses(ID recordId) {
        // 获取记录所对应的实体
        Entity entity = MetadataHelper.checkAndGetEntity(recordId.getCode());
        List<ApprovalProcess> approvalProcesses = new ArrayList<>();
        List<Record> records = linkerDB.records("select * from ApprovalProcess where entityName=? and activate = ?", entity.getName(), true);
        for (Record record : records) {
            String condition = record.getString("condition");
            boolean add = StringUtils.isEmpty(condition) || genericEntityService.idMeetsTheConditionEntry(recordId, JSON.parseObject(condition, ConditionEntry.class));
            if (add) {
                approvalProcesses.add(new ApprovalProcess(record.id().getValue(), record.getString("approvalProcessName")));
            }
        }
        return approvalProcesses;
    }

    /**
     * Builds the steps that follow the given step, treating a null nextSteps array as none and
     * leaving out steps whose condition fails.
     */
    private List<ApprovalProcessStep> getNextApprovalProcessSteps(ID approvalProcessStepId, ID recordId) {
        Record record = linkerDB.find(approvalProcessStepId, "nextSteps");
        ID[] nextSteps = record.getIDArray("nextSteps");
        if (nextSteps == null) {
            nextSteps = new ID[0];
        }
        List<ApprovalProcessStep> nextApprovalProcessSteps = new ArrayList<>();
        for (ID nextStepId : nextSteps) {
            ApprovalProcessStep approvalProcessStep = buildApprovalProcessStep(nextStepId, recordId);
            if (approvalProcessStep != null)
                nextApprovalProcessSteps.add(approvalProcessStep);
        }
        return nextApprovalProcessSteps;
    }

    /**
     * Returns null when the step has a condition the record does not meet; every caller skips null
     * results.
     */
    private ApprovalProcessStep buildApprovalProcessStep(ID stepId, ID recordId) {
        Record stepRecord = linkerDB.find(stepId, "approvalProcessStepName,allowSelectionApprover,approver,condition");
        String condition = stepRecord.getString("condition");
        if (StringUtils.isNotEmpty(condition) && !genericEntityService.idMeetsTheConditionEntry(recordId, JSON.parseObject(condition, ConditionEntry.class))) {
            return null;
        }
        return new ApprovalProcessStep(stepId.getValue(), stepRecord.getString("approvalProcessStepName"), stepRecord.isBool("allowSelectionApprover"), stepRecord.getArray("approver"));
    }

    /**
     * Applies a submit or decision: by default the record becomes PENDING at the history's next
     * step with its next approvers, and the two branches below override that for rejection and for
     * the end of the process.
     */
    private void dealApprovalHistory(Record history) {
        Date now = new Date();
        ID nextApprovalProcessStep = history.getId("nextApprovalProcessStep");
        ID[] nextApprover = history.getIDArray("nextApprover");
        String relateRecord = history.getString("relateRecord");
        ID relateRecordId = ID.id(relateRecord);
        // The server time and the current user are stamped on the history, so the caller cannot
        // supply the approver or the time.
        history.setDatetime("createdTime", now);
        history.setId("approver", UserContext.getUser());
        // Only the id field and ownUser are loaded, which keeps the later update to the approval
        // fields plus what is set here.
        Record record = linkerDB.find(relateRecordId, MetadataHelper.checkAndGetEntity(relateRecordId.getCode()).getIdField().getName(), "ownUser");
        record.setId("currentApprovalProcessStep", nextApprovalProcessStep);
        record.set("nextApprover", nextApprover);
        record.set("recentApprovalTime", now);
        record.setId("recentApprover", UserContext.getUser());
        record.setString("approvalState", ApprovalState.PENDING.name());
        String state = history.getString("approvalState");
        // A null or unknown approvalState in the history makes valueOf throw, which rolls back the
        // transaction.
        if (ApprovalState.REJECTED == ApprovalState.valueOf(state)) {
            // A rejection clears the step and approvers on both the record and the history and
            // notifies the owner; getApprovalOperationInfo then lets the owner resubmit.
            record.setId("currentApprovalProcessStep", null);
            record.set("nextApprover", null);
            record.setString("approvalState", ApprovalState.REJECTED.name());
            history.set("nextApprover", null);
            history.set("nextApprovalProcessStep", null);
            pushNotification(relateRecordId, record.getId("ownUser"));
        } else if (nextApprovalProcessStep == null) {
            record.set("nextApprover", null);
            record.setString("approvalState", state);
            pushNotification(relateRecordId, record.getId("ownUser"));
        }
        // Only the plain pending case still has approvers here, since both branches above clear
        // them; each listed approver gets a notification.
        if (record.getIDArray("nextApprover") != null)
            for (ID id : record.getIDArray("nextApprover"))
                pushNotification(relateRecordId, id);
        // The history is inserted before the record is updated, and both writes share the caller's
        // transaction.
        linkerDB.insert(history);
        generalEntityService.createOrUpdate(record, null, false);
    }

    /**
     * Claims the lock for a record or throws ApprovalException if another call already holds it;
     * every caller must remove the key in a finally block, or the record stays locked until the
     * process restarts.
     */
    private void checkApproval(String relateRecord) {
        String lockKey = lockKey(relateRecord);
        if (!SET.add(lockKey)) {
            throw new ApprovalException("此记录正在操作审批/提交，请稍后重试");
        }
    }

    private String lockKey(String recordId) {
        return "APPROVAL:" + recordId;
    }

    /**
     * Sends one approval notification about the record to the given user, with the current user as
     * the sender.
     */
    private void pushNotification(ID recordId, ID userId) {
        String content = "你收到一条记录审批通知";
        Notification notification = new Notification(NotificationType.APPROVAL, content, UserContext.getUser(), userId, recordId, new Date());
        notificationService.push(notification);
    }
}
