/*
 * Approval flow graph for display: step nodes plus the edges that connect them by node id.
 */
package com.dravovel.pojo.approval;

import java.util.List;

import lombok.Data;

/**
 * 审批流程图
 */
@Data
public class ApprovalProcessDiagram {

    List<ApprovalProcessStepNode> nodes;

    List<ApprovalProcessEdge> edges;

}
