/*
 * Exposes the per-user quick search settings of a grid as HTTP endpoints under
 * /api/settings/quickSearch. Each handler passes its request parameters straight to
 * GridQuickSearchService and returns that service's result through R.success.
 */
package com.dravovel.api.settings.gridquicksearch;

import com.dravovel.pojo.R;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 列表快速查询
 */
@RestController
@RequestMapping("/api/settings/quickSearch")
@Api(tags = "快速查询")
public class GridQuickSearchApi {

    @Resource
    GridQuickSearchService gridQuickSearchService;

    /**
     * Calls selectedItems, which is protected in the service but reachable here because both
     * classes share a package. It returns the saved search fields, or the entity's name field
     * alone when nothing is saved.
     */
    @GetMapping("/getFields")
    @ApiOperation("获取快速查询字段")
    public R getFields(@RequestParam @ApiParam("实体名") String entityName) {
        return R.success(gridQuickSearchService.selectedItems(entityName));
    }

    @GetMapping("/getQuickSearchCondition")
    @ApiOperation("获取快速查询条件")
    public R getQuickSearchCondition(@RequestParam @ApiParam("实体名") String entityName,
                                     @RequestParam @ApiParam("值") String value) {
        return R.success(gridQuickSearchService.getQuickSearchCondition(entityName, value));
    }

    /**
     * getSelectableResult is not declared in GridQuickSearchService, so this call resolves to the
     * method inherited from SelectableItemsService.
     */
    @GetMapping("/getSelectableResult")
    @ApiOperation("获取可搜索结果")
    public R getSelectableResult(@RequestParam @ApiParam("实体名") String entityName) {
        return R.success(gridQuickSearchService.getSelectableResult(entityName));
    }

    /**
     * fields is passed on as the raw request string and stored unchanged; it is only parsed into
     * field entries when it is later read back.
     */
    @PostMapping("/save")
    @ApiOperation("保存搜索字段")
    public R save(@RequestParam @ApiParam("实体名") String entityName,
                  @RequestParam @ApiParam("字段") String fields) {
        gridQuickSearchService.save(entityName, fields);
        return R.success();
    }
}
