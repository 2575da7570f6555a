/*
 * Exposes one POST endpoint that takes batch update parameters as a JSON body and hands them to
 * the injected service, replying with a success result once that call returns.
 */
package com.dravovel.api.system.batchupdate;

import com.dravovel.pojo.R;
import com.dravovel.pojo.batchupdate.BatchUpParams;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/batchUpdate")
@Api(tags = "批量更新", description = "用来做批量更新")
public class BatchUpdateApi {

    @Resource
    BatchUpdateService batchUpdateService;

    @PostMapping("/handle")
    @ApiOperation(value = "执行批量更新")
    public R handle(@RequestBody @ApiParam(value = "批量更新参数") BatchUpParams params) {
        batchUpdateService.handle(params);
        // Reached only when the service call returns normally; any exception it throws propagates
        // instead of this response.
        return R.success();
    }

}
