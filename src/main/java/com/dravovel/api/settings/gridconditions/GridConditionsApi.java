/*
 * Exposes HTTP endpoints for saved grid filter conditions, passing each request to
 * GridConditionsService and wrapping the outcome in R.success. List and save take POST and delete
 * takes DELETE. Ownership checks live in the service, so a PermissionException propagates out of
 * these methods instead of an R being returned.
 */
package com.dravovel.api.settings.gridconditions;

import com.dravovel.metadata.manage.ID;
import com.dravovel.pojo.GridCondition;
import com.dravovel.pojo.R;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 列表条件
 */
@RestController
@RequestMapping("/api/settings/gridConditions")
@Api(tags = "列表条件")
public class GridConditionsApi {

    /**
     * All persistence and permission logic is delegated to this service.
     */
    @Resource
    GridConditionsService gridConditionsService;

    @PostMapping("/list")
    @ApiOperation("列表条件列表")
    public R list(@RequestParam @ApiParam("实体名") String entityName) {
        return R.success(gridConditionsService.list(entityName));
    }

    @PostMapping("/save")
    @ApiOperation("保存列表条件")
    public R save(@RequestBody @ApiParam("列表条件") GridCondition gridCondition) {
        // A null gridConditionsId creates a new condition; any other id updates the stored one.
        gridConditionsService.save(gridCondition);
        return R.success();
    }

    @DeleteMapping("/delete")
    @ApiOperation("删除列表条件")
    public R delete(@RequestParam @ApiParam("列表条件ID") ID id) {
        // Deleting a condition owned by someone else fails unless the caller is an admin.
        gridConditionsService.delete(id);
        return R.success();
    }


}
