/*
 * Provides REST endpoints under /api/generic/recycleBin that list, restore and delete an entity's
 * recycle-bin records. Each takes the entity name as a request parameter and a QueryParam body,
 * carries @PermissionAdmin, and passes both to GenericEntityRecycleBinService. Listing wraps the
 * service's page in the success result, while restore and delete return an empty success result.
 */
package com.dravovel.api.generic;

import com.dravovel.pojo.QueryParam;
import com.dravovel.pojo.R;
import com.dravovel.system.annotations.PermissionAdmin;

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
@RequestMapping("/api/generic/recycleBin")
@Api(tags = "回收站")
public class GenericEntityRecycleBinApi {
    @Resource
    GenericEntityRecycleBinService recycleBinService;


    @PostMapping("records")
    @ApiOperation("实体数据列表")
    @PermissionAdmin
    public R records(@RequestParam @ApiParam("实体名") String entity,
                     @RequestBody @ApiParam("查询参数") QueryParam queryParam) {
        return R.success(recycleBinService.pageList(entity, queryParam));
    }

    @PostMapping("doRestore")
    @ApiOperation("回收站中恢复数据")
    @PermissionAdmin
    public R doRestore(@RequestParam @ApiParam("实体名") String entity,
                       @RequestBody @ApiParam("查询参数") QueryParam queryParam) {
        // Restore takes the same QueryParam shape as the listing, so a client can resend the
        // filter it used to list records.
        recycleBinService.doRestore(entity, queryParam);
        return R.success();
    }

    @PostMapping("doDelete")
    @ApiOperation("回收站中删除数据")
    @PermissionAdmin
    public R doDelete(@RequestParam @ApiParam("实体名") String entity,
                      @RequestBody @ApiParam("查询参数") QueryParam queryParam) {
        // Delete also selects records through a QueryParam rather than ids.
        recycleBinService.doDelete(entity, queryParam);
        return R.success();
    }

}
