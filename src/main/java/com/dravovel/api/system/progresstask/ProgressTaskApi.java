/*
 * Lets clients poll and cancel long-running progress tasks identified by a key. Both handlers look
 * the task up in the shared ProgressTaskManager. Status is returned as the task's own JSON form.
 */
package com.dravovel.api.system.progresstask;

import com.dravovel.pojo.R;
import com.dravovel.program.manager.progresstask.ProgressTask;
import com.dravovel.program.manager.progresstask.ProgressTaskManager;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pt")
@Api(tags = "进度任务")
public class ProgressTaskApi {

    @Resource
    ProgressTaskManager progressTaskManager;

    @GetMapping("getStatus")
    @ApiOperation("获取进度任务状态")
    public R getStatus(@RequestParam @ApiParam("进度任务key") String key) {
        // The task is fetched again on each request, so repeated polls see whatever state the
        // manager's task object holds at that moment.
        ProgressTask progressTask = progressTaskManager.getProgressTask(key);
        return R.success(progressTask.toJSON());
    }

    @PostMapping("canceled")
    @ApiOperation("取消进度任务")
    public R canceled(@RequestParam @ApiParam("进度任务key") String key) {
        ProgressTask progressTask = progressTaskManager.getProgressTask(key);
        // Cancelling only sets the task's canceled flag and returns at once. This handler does not
        // wait for the task to stop.
        progressTask.setCanceled(true);
        return R.success();
    }
    
}
