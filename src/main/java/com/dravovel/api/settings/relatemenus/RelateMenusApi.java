/*
 * Maps the related-menu settings onto HTTP endpoints under /api/settings/relateMenus, each a thin
 * delegate to RelateMenusService. Two reads return an entity's menu items. One is keyed by entity
 * name. The other is keyed by a main record id; it also builds each item's filter condition and,
 * optionally, its record count. A POST replaces an entity's configuration with the posted JSON
 * array. A further GET lists the customizable entities whose fields reference the given entity.
 */
package com.dravovel.api.settings.relatemenus;

import com.alibaba.fastjson.JSONArray;
import com.dravovel.metadata.manage.ID;
import com.dravovel.pojo.R;
import com.dravovel.pojo.relatemenus.RelateMenuItem;
import com.dravovel.pojo.relatemenus.RelateMeta;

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

@Api(tags = "相关项")
@RestController
@RequestMapping("/api/settings/relateMenus")
public class RelateMenusApi {

    @Resource
    RelateMenusService relateMenusService;

    @ApiOperation("根据id获取相关项")
    @GetMapping("/getRelateMenuItems")
    public R getRelateMenuItems(@ApiParam("主记录id")@RequestParam ID mainId,
                           @ApiParam("是否包含数量") @RequestParam boolean withCount) {
        // Passing withCount as true costs one extra database query per returned item.
        List<RelateMenuItem> data = relateMenusService.getRelateMenuItems(mainId, withCount);
        return R.success(data);
    }

    @ApiOperation("根据实体名获取实体相关项")
    @GetMapping("/getEntityRelateMenuItems")
    public R getEntityRelateMenuItems(@ApiParam("实体名") @RequestParam String entityName) {
        List<RelateMenuItem> data = relateMenusService.getRelateMenuItems(entityName);
        return R.success(data);
    }

    @ApiOperation("设置实体相关项")
    @PostMapping("/setRelateMenuItems")
    public R setRelateMenuItems(@ApiParam("实体名") @RequestParam String entity,
                           @ApiParam("内容") @RequestBody JSONArray content) {
        // The array is stored as posted. getRelateMenuItems(String) later reads it back, expecting
        // objects with entity and relateFields keys and optional extraCondition and showName.
        relateMenusService.setRelateMenuItems(entity, content);
        return R.success();
    }

    @ApiOperation("获取实体相关项")
    @GetMapping("/getRelateMetas")
    public R getRelateMetas(@ApiParam("实体名") @RequestParam String entityName) {
        List<RelateMeta> data = relateMenusService.getRelateMetas(entityName);
        return R.success(data);
    }


}
