/*
 * REST endpoints under /api/settings/layout pass requests to LayoutService and wrap each result in
 * R.success. They read and save a layout keyed by entity name and numeric layout type, and apply a
 * field backfill rule for a given id. Layouts and rules arrive as JSON request bodies, while the
 * entity name, type and id come from request parameters.
 */
package com.dravovel.api.settings.layout;

import com.dravovel.metadata.manage.ID;
import com.dravovel.pojo.R;
import com.dravovel.pojo.layout.Layout;
import com.dravovel.pojo.layout.LayoutFieldBackfillRule;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 布局
 */
@RestController
@RequestMapping("/api/settings/layout")
@Api(tags = "布局")
public class LayoutApi {

    @Autowired
    LayoutService layoutService;

    @GetMapping("get")
    @ApiOperation("获取布局")
    public R getLayout(@RequestParam @ApiParam("实体名") String entityName,
                       @RequestParam @ApiParam("布局类型") int type) {
        return R.success(layoutService.getLayout(entityName, type));
    }

    @PostMapping("save")
    @ApiOperation("保存布局")
    public R saveLayout(@RequestParam @ApiParam("实体名") String entityName,
                        @RequestParam @ApiParam("布局类型") int type,
                        @RequestBody @ApiParam("布局") Layout layout) {
        return R.success(layoutService.save(entityName, type, layout));
    }

    @PostMapping("fieldBackfill")
    @ApiOperation("字段回填")
    public R fieldBackfill(@RequestParam @ApiParam("布局类型") ID id,
                           @RequestBody @ApiParam("布局") LayoutFieldBackfillRule backfillRule) {
        // Spring converts the id request parameter to an ID before the call, and the backfill rule
        // from the body is passed with it unchanged.
        return R.success(layoutService.fieldBackfill(id, backfillRule));
    }

}
