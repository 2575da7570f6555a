/*
 * Maps save, get and delete requests for approval processes, plus a diagram load, onto
 * ApprovalProcessService, wrapping each result in R.success. Save takes a whole Record in the
 * body, while get, delete and loadApprovalProcessDiagram identify the process by an ID request
 * parameter.
 */
package com.dravovel.api.system.approval;

import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.R;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/approvalProcess")
@Api(tags = "审批流程", description = "审批流程相关")
public class ApprovalProcessApi {

    @Resource
    ApprovalProcessService approvalProcessService;

    @PostMapping("/save")
    @ApiOperation(value = "保存审批流程")
    public R save(@RequestBody Record record) {
        approvalProcessService.save(record);
        // The id is read after the service call, so the response carries whatever id the record
        // holds once save has run rather than only what the request body sent.
        return R.success(record.id());
    }

    @GetMapping("/get")
    @ApiOperation(value = "获取审批流程")
    public R get(@RequestParam ID approvalProcessId) {
        return R.success(approvalProcessService.get(approvalProcessId));
    }

    @DeleteMapping("/delete")
    @ApiOperation(value = "删除审批流程")
    public R delete(@RequestParam ID approvalProcessId) {
        approvalProcessService.delete(approvalProcessId);
        return R.success();
    }

    @PostMapping("/loadApprovalProcessDiagram")
    @ApiOperation(value = "加载审批流程步骤节点")
    public R loadApprovalProcessDiagram(@RequestParam ID approvalProcessId) {
        // The service's diagram data is returned inside R without further processing here.
        return R.success(approvalProcessService.loadApprovalProcessDiagram(approvalProcessId));
    }

}
