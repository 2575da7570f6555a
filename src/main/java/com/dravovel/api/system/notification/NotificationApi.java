/*
 * Exposes notification operations over HTTP under /api/notification. Each handler passes its
 * request parameters to the injected notification service and wraps the result, or nothing, in a
 * success R. The read endpoints (counts, paged list, unpushed items) and the read-marking
 * endpoints all use GET.
 */
package com.dravovel.api.system.notification;

import com.dravovel.pojo.R;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/notification")
@Api(tags = "消息通知")
public class NotificationApi {

    @Resource
    NotificationService notificationService;

    @GetMapping("unReadCount")
    @ApiOperation("获取全部未读消息数量")
    public R unReadCount() {
        return R.success(notificationService.getUnReadCount());
    }

    @GetMapping("unReadCountType")
    @ApiOperation("获取全部未读消息数量，按类型分")
    public R unReadCountType() {
        return R.success(notificationService.getUnReadCountType());
    }

    @GetMapping("list")
    @ApiOperation("获取消息列表")
    public R list(@ApiParam("消息类型") @RequestParam String type, @ApiParam("页码") @RequestParam int page) {
        return R.success(notificationService.list(type, page));
    }

    @GetMapping("unPushed")
    @ApiOperation("获取未推送的消息")
    public R unPushed() {
        return R.success(notificationService.getUnPushedNotification());
    }

    @GetMapping("setAllRead")
    @ApiOperation("根据类型设置所有消息已读")
    public R setAllRead(@ApiParam("消息类型") @RequestParam String type) {
        // Whatever the service does, the response carries no data. It reports success unless the
        // service throws.
        notificationService.setAllRead(type);
        return R.success();
    }

    @GetMapping("setRead")
    @ApiOperation("根据id设置消息已读")
    public R setRead(@ApiParam("消息id") @RequestParam Long id) {
        notificationService.setRead(id);
        return R.success();
    }
}
