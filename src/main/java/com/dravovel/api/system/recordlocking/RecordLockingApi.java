/*
 * REST endpoints for record-locking rules: save, fetch and delete rule records, and ask whether a
 * given record is locked. Each endpoint delegates to RecordLockingService and wraps the result in
 * a success R.
 */
package com.dravovel.api.system.recordlocking;

import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.R;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/recordLocking")
@Api(tags = "数据锁定")
public class RecordLockingApi {

    @Resource
    RecordLockingService recordLockingService;

    @PostMapping("save")
    @ApiOperation("保存数据锁定规则")
    public R save(@RequestBody @ApiParam("数据锁定规则") Record record) {
        recordLockingService.save(record);
        return R.success();
    }

    @GetMapping("/get")
    @ApiOperation("获取数据锁定规则")
    public R get(@RequestParam ID recordLockingId) {
        return R.success(recordLockingService.get(recordLockingId));
    }

    @DeleteMapping("/delete")
    @ApiOperation("删除数据锁定规则")
    public R delete(@RequestParam ID recordLockingId) {
        recordLockingService.delete(recordLockingId);
        return R.success();
    }

    @GetMapping("/isLocking")
    @ApiOperation("判断数据是否被锁定")
    public R isLocking(@RequestParam ID recordLockingId) {
        // The service treats this ID as the record to test and derives the entity from the ID's
        // code. The response data is the prompt of the first rule that matches.
        return R.success(recordLockingService.getRecordLockingPrompt(recordLockingId));
    }
}
