/*
 * Spring REST controller that reads and saves the grid column display settings for a named entity,
 * passing both calls to GridColumnsService and wrapping the outcome in R.
 */
package com.dravovel.api.settings.gridcolumns;

import com.dravovel.pojo.GridColumn;
import com.dravovel.pojo.R;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/settings/gridcolumns")
@Api(tags = "列显示设置")
public class GridColumnsApi {
    @Resource
    GridColumnsService gridColumnsService;

    /**
     * Spring joins "get" to the class path with a slash, so this maps to
     * /api/settings/gridcolumns/get, like "/save" below.
     */
    @GetMapping("get")
    @ApiOperation(value = "获取列显示设置")
    public R getGridColumns(@RequestParam @ApiParam(value = "实体名") String entityName){
        // The service result is wrapped unchanged in a success R.
        return R.success(gridColumnsService.getGridColumns(entityName));
    }

    @PostMapping("/save")
    @ApiOperation(value = "保存列显示设置")
    public R save(@RequestParam @ApiParam(value = "实体名") String entityName,
                  @RequestBody @ApiParam(value = "列显示设置") List<GridColumn> gridColumns){
        gridColumnsService.save(entityName, gridColumns);
        // Reached only if the service save returns without throwing; no data is returned.
        return R.success();
    }

}
