/*
 * Exposes per-user grid statistics settings under /api/settings/gridStatisticsFields. Handlers
 * read and save the list of aggregate fields for an entity, and compute those aggregates over the
 * rows that match an optional filter, each delegating to GridStatisticsFieldsService.
 */
package com.dravovel.api.settings.gridstatisticsfields;

import com.dravovel.pojo.R;
import com.dravovel.pojo.condition.ConditionEntry;
import com.dravovel.pojo.gridstatisticsfield.GridStatisticsField;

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

/**
 * 列表统计字段
 */
@RestController
@RequestMapping("/api/settings/gridStatisticsFields")
@Api(tags = "列表统计字段")
public class GridStatisticsFieldsApi {

    @Resource
    GridStatisticsFieldsService gridStatisticsFieldsService;

    /**
     * Returns an empty list when the user has saved nothing for this entity.
     */
    @GetMapping("/get")
    @ApiOperation("获取设置的列表统计字段")
    public R getFields(@RequestParam @ApiParam("实体名") String entityName) {
        return R.success(gridStatisticsFieldsService.getFields(entityName));
    }

    /**
     * The body is optional, so a request without one passes a null conditionEntry on to the
     * service.
     */
    @PostMapping("/getResult")
    @ApiOperation("获取列表统计字段结果")
    public R getResult(@RequestParam @ApiParam("实体名") String entityName,
                       @RequestBody(required = false) ConditionEntry conditionEntry) {
        return R.success(gridStatisticsFieldsService.getResult(entityName, conditionEntry));
    }


    /**
     * The list arrives as a JSON body and is saved whole, replacing any earlier list for this
     * entity and user.
     */
    @PostMapping("/save")
    @ApiOperation("保存设置的列表统计字段")
    public R save(@RequestParam @ApiParam("实体名") String entityName,
                  @RequestBody @ApiParam("统计字段") List<GridStatisticsField> fields) {
        gridStatisticsFieldsService.save(entityName, fields);
        return R.success();
    }
}
