/*
 * Exposes two POST endpoints under /api/generic/assign that hand records to a user: one reassigns
 * the records of a named entity that match a condition body, the other a single record given by
 * id. Both delegate to GenericEntityAssignService and return an empty success result; no exception
 * is caught here, so service failures propagate out of the handler.
 */
package com.dravovel.api.generic;

import com.dravovel.metadata.manage.ID;
import com.dravovel.pojo.R;
import com.dravovel.pojo.condition.ConditionEntry;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/generic/assign")
@Api(tags = "记录分配")
public class GenericEntityAssignApi {
    @Resource
    GenericEntityAssignService assignService;

    /**
     * 分配记录
     */
    @PostMapping("withConditionEntry")
    @ApiOperation("根据条件分配记录")
    public R assignWithConditionEntry(@RequestBody @ApiParam("查询条件") ConditionEntry conditionEntry, @RequestParam("userId") @ApiParam("用户id") ID userId, @RequestParam @ApiParam("实体名") String entityName) {
        // The condition is evaluated within entityName, so the same condition under another entity
        // name selects different records.
        assignService.assign(entityName, conditionEntry, userId);
        return R.success();
    }

    @PostMapping("withId")
    @ApiOperation("根据记录id分配记录")
    public R assignWithId(@RequestParam("userId") @ApiParam("用户id") ID userId, @RequestParam @ApiParam("记录id") ID recordId) {
        // No entity name is needed, because the record id alone identifies the record.
        assignService.assign(recordId, userId);
        return R.success();
    }

}
