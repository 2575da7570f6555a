/*
 * REST endpoints under /api/generic/approval drive record approval. Clients can submit an
 * approval-history record to start a flow, act on it, revoke it by history id, and read a record's
 * approval info, root process steps and approval history. Every endpoint delegates to
 * GenericEntityApprovalService; the three write endpoints return an empty success, and the read
 * endpoints return the service result wrapped in R.
 */
package com.dravovel.api.generic;

import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.R;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 记录审批
 */
@RestController
@RequestMapping("/api/generic/approval")
@Api(tags = "记录审批")
public class GenericEntityApprovalApi {

    @Resource
    GenericEntityApprovalService genericEntityApprovalService;

    @PostMapping("submit")
    @ApiOperation("提交记录开始审批")
    public R submit(@RequestBody @ApiParam("审批流程历史") Record history) {
        genericEntityApprovalService.submit(history);
        return R.success();
    }

    @PostMapping("approval")
    @ApiOperation("操作审批")
    public R approval(@RequestBody @ApiParam("审批流程历史") Record history) {
        genericEntityApprovalService.approval(history);
        return R.success();
    }

    @PostMapping("revoke")
    @ApiOperation("撤回审批")
    public R revoke(@RequestParam @ApiParam("历史记录id") ID historyId) {
        genericEntityApprovalService.revoke(historyId);
        return R.success();
    }

    @GetMapping("getApprovalInfo")
    @ApiOperation("获取记录审批信息")
    public R getApprovalInfo(@RequestParam @ApiParam("记录id") ID id) {
        return R.success(genericEntityApprovalService.getApprovalOperationInfo(id));
    }

    @GetMapping("getRootApprovalProcessSteps")
    @ApiOperation("获取审批流程根步骤")
    public R getRootApprovalProcessSteps(@RequestParam @ApiParam("记录id") ID id, @RequestParam @ApiParam("审批流程id") ID approvalProcessId) {
        // The service takes the process id first and the record id second, the reverse of the
        // request parameter order, so keep the two arguments in this order when editing.
        return R.success(genericEntityApprovalService.getRootApprovalProcessSteps(approvalProcessId, id));
    }

    @GetMapping("getApprovalHistory")
    @ApiOperation("获取记录审批历史")
    public R getApprovalHistory(@RequestParam @ApiParam("记录id") ID id) {
        // Only the record id is needed here; the service resolves the history from it.
        return R.success(genericEntityApprovalService.getApprovalHistory(id));
    }
}
