/*
 * REST endpoints under /api/dept let a client save a department from raw JSON, fetch the whole
 * department tree and delete a department by id. Each endpoint delegates to DeptService and wraps
 * the outcome in an R success result.
 */
package com.dravovel.api.dept;

import com.alibaba.fastjson.JSON;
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
@RequestMapping("/api/dept")
@Api(tags = "部门")
public class DeptApi {

    @Resource
    DeptService deptService;

    @PostMapping("/saveDept")
    @ApiOperation("保存部门")
    public R saveDept(@RequestBody String dataStr) {
        // The body is parsed with fastjson into a JSON object and wrapped as a Record, so any
        // field names in the JSON pass straight through.
        Record record = new Record(JSON.parseObject(dataStr));
        deptService.createOrUpdate(record);
        // The id is read from the same record object after createOrUpdate, so it reflects whatever
        // id that call leaves on it.
        return R.success(record.id());
    }

    @GetMapping("/tree")
    @ApiOperation("部门树列表")
    public R deptTree() {
        // This is the permission-checked tree starting from departments that have no parent.
        return R.success(deptService.tree());
    }

    @DeleteMapping("/deleteDept")
    @ApiOperation("删除部门")
    public R deleteDept(@RequestParam Long deptId) {
        // The raw long is wrapped with ID.id; a request for the top-level department is ignored by
        // DeptService yet still answered with success.
        deptService.delete(ID.id(deptId));
        return R.success();
    }

}
