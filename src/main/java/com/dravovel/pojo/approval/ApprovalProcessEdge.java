package com.dravovel.pojo.approval;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 审批流程图的连线, 节点 start 和 end 为流程的入口和出口
 */
@Data
@AllArgsConstructor
public class ApprovalProcessEdge {

    String source;

    String target;

}
