/*
 * Exposes panel endpoints for home settings under /api/settings/panel, and each one hands its work
 * to the injected PanelService. The list and loadComponents endpoints return the service's data
 * inside R.success. The save, delete and updateLayout endpoints return R.success with no payload.
 * An exception from the service propagates, so R.success is only built once the service call has
 * returned.
 */
package com.dravovel.api.settings.home;

import com.dravovel.metadata.manage.ID;
import com.dravovel.pojo.R;
import com.dravovel.pojo.home.ComponentLayout;
import com.dravovel.pojo.home.Panel;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 首页面板
 */
@RestController
@RequestMapping("/api/settings/panel")
@Api(tags = "首页面板")
public class PanelApi {

    /**
     * This one service instance backs every endpoint in the controller.
     */
    @Resource
    PanelService panelService;

    @GetMapping("list")
    @ApiOperation("面板列表")
    public R list(@RequestParam @ApiParam("分组名") String groupName) {
        return R.success(panelService.panels(groupName));
    }

    @PostMapping("savePanel")
    @ApiOperation("保存面板")
    public R savePanel(@RequestBody @ApiParam("面板") Panel panel) {
        panelService.savePanel(panel);
        return R.success();
    }

    @DeleteMapping("deletePanel")
    @ApiOperation("删除面板")
    public R deletePanel(@RequestParam @ApiParam("面板ID") ID id) {
        panelService.deletePanel(id);
        return R.success();
    }

    @DeleteMapping("deleteComponent")
    @ApiOperation("删除组件")
    public R deleteComponent(@RequestParam @ApiParam("组件ID") ID id) {
        panelService.deleteComponent(id);
        return R.success();
    }

    @GetMapping("loadComponents")
    @ApiOperation("加载组件")
    public R loadComponents(@RequestParam @ApiParam("面板ID") ID id) {
        // The id here is a panel id, not a component id, so this returns the components that
        // belong to one panel.
        return R.success(panelService.components(id));
    }

    @PostMapping("updateLayout")
    @ApiOperation("更新布局")
    public R updateLayout(@RequestBody @ApiParam("布局") List<ComponentLayout> layouts) {
        panelService.updateLayout(layouts);
        return R.success();
    }

}
