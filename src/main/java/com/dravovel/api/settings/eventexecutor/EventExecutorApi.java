/*
 * REST controller for event executor settings: each handler passes its parameters to
 * EventExecutorService and wraps the result, or an empty success, in R. Saving takes a JSON body.
 * Toggling, fetching and deleting take the executor id as a request parameter. Listing is limited
 * to one source entity name.
 */
package com.dravovel.api.settings.eventexecutor;

import com.dravovel.pojo.R;
import com.dravovel.pojo.eventexecutor.EventExecutor;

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
@RequestMapping("/api/settings/eventExecutor")
@Api(tags = "事件执行器")
public class EventExecutorApi {
    @Resource
    EventExecutorService eventExecutorService;

    /**
     * The same endpoint both creates and updates; the service decides by whether the body carries
     * an executor id.
     */
    @PostMapping("save")
    @ApiOperation(value = "保存事件执行器")
    public R save(@RequestBody @ApiParam(value = "事件执行器") EventExecutor eventExecutor){
        eventExecutorService.save(eventExecutor);
        return R.success();
    }

    @PostMapping("setEnabled")
    @ApiOperation(value = "设置事件执行器是否启用")
    public R setEnabled(@RequestParam @ApiParam(value = "事件执行器ID") Long id,
                        @RequestParam @ApiParam(value = "是否启用") boolean enabled){
        eventExecutorService.setEnabled(id, enabled);
        return R.success();
    }

    @GetMapping("get")
    @ApiOperation(value = "获取事件执行器")
    public R get(@RequestParam @ApiParam(value = "事件执行器ID") Long id){
        // Returns the DTO form built from the stored record, not the plain EventExecutor.
        return R.success(eventExecutorService.getDto(id));
    }

    @DeleteMapping("delete")
    @ApiOperation(value = "删除事件执行器")
    public R delete(@RequestParam @ApiParam(value = "事件执行器ID") Long id){
        eventExecutorService.delete(id);
        return R.success();
    }

    @GetMapping("list")
    @ApiOperation(value = "获取事件执行器列表")
    public R list(@RequestParam @ApiParam(value = "实体名") String entityName){
        // Results come back sorted by priority because listDTOs orders its query that way.
        return R.success(eventExecutorService.listDTOs(entityName));
    }

    @GetMapping("eventTypeList")
    @ApiOperation(value = "获取事件类型列表")
    public R eventTypeList() {
        // Each entry pairs an EventType constant name, as the value, with its display label.
        return R.success(eventExecutorService.eventTypeList());
    }

}
