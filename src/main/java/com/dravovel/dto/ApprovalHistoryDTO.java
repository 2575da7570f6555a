/*
 * Carries one approval history entry to the client: who acted on which process step, with what
 * state, remark and files, and when. It also holds the next step with its approvers and whether
 * the entry may still be revoked.
 */
package com.dravovel.dto;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.enums.ApprovalState;
import com.dravovel.metadata.manage.ID;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 审批历史
 */
@Data
public class ApprovalHistoryDTO {

    ID approvalHistoryId;

    JSONObject approvalProcess;

    JSONObject approvalProcessStep;

    UserDTO approver;

    ApprovalState approvalState;

    String remark;

    JSONArray attachments;

    JSONArray images;

    Date createdTime;

    List<UserDTO> nextApprover;

    JSONObject nextApprovalProcessStep;

    boolean allowRevoke;

}
