/*
 * Maps requests for approval process steps onto ApprovalProcessStepService. Save, get and delete
 * handle single step records, and connect and disconnect edit the links from one step to the next.
 * Each handler returns R.success, with save also returning the record id read after saving.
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
@RequestMapping("/api/approvalProcessStep")
@Api(tags = "审批流程步骤", description = "审批流程步骤相关")
public class ApprovalProcessStepApi {

    @Resource
    ApprovalProcessStepService approvalProcessStepService;

    @PostMapping("/save")
    @ApiOperation(value = "保存审批流程")
    public R save(@RequestBody Record record) {
        // The body Record is passed through as is, so a record without an id gets the service's
        // default position before it is stored.
        approvalProcessStepService.save(record);
        return R.success(record.id());
    }

    @GetMapping("/get")
    @ApiOperation(value = "获取审批流程步骤")
    public R get(@RequestParam ID approvalProcessStepId) {
        return R.success(approvalProcessStepService.get(approvalProcessStepId));
    }

    @DeleteMapping("/delete")
    @ApiOperation(value = "删除审批流程步骤")
    public R delete(@RequestParam ID approvalProcessStepId) {
        approvalProcessStepService.delete(approvalProcessStepId);
        return R.success();
    }

    @PostMapping("/connect")
    @ApiOperation(value = "连接审批流程")
    public R connect(@RequestParam ID sourceId, @RequestParam ID targetId) {
        approvalProcessStepService.connect(sourceId, targetId);
        return R.success();
    }

    @PostMapping("/disconnect")
    @ApiOperation(value = "解除连接审批流程")
    public R disconnect(@RequestParam String sourceId, @RequestParam String targetId) {
        approvalProcessStepService.disconnect(sourceId, targetId);
        return R.success();
    }

}
