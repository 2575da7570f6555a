/*
 * One step node in the approval diagram, with its id, layout position, name, approver ids and an
 * optional remark.
 */
package com.dravovel.pojo.approval;

import com.alibaba.fastjson.JSONObject;
import com.dravovel.metadata.manage.ID;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 审批流程图的步骤节点
 */
@Data
@AllArgsConstructor
public class ApprovalProcessStepNode {

    String id;

    JSONObject position;

    String name;

    ID[] approver;

    String remark;

    /**
     * For nodes without a remark; delegates to the all-args constructor with remark set to null.
     */
    public ApprovalProcessStepNode(String id, JSONObject position, String name, ID[] approver) {
        this(id, position, name, approver, null);
    }
}
