/*
 * Exposes one POST endpoint under /api/settings/customConditions that returns the fields of an
 * entity, passing the lookup to CustomConditionsService and wrapping its list in R.
 */
package com.dravovel.api.settings.customconditions;

import com.dravovel.pojo.R;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/settings/customConditions")
@Api(tags = "自定义条件")
public class CustomConditionsApi {
    @Resource
    CustomConditionsService customConditionsService;

    @PostMapping("/getFields")
    @ApiOperation(value = "获取字段列表信息")
    public R getFields(@RequestParam @ApiParam(value = "实体名") String entityName,
    				   @RequestParam(defaultValue = "true") @ApiParam(value = "是否跨表") boolean crossTable){
        // crossTable defaults to true, so callers also get the referenced entities' fields unless
        // they send false.
        return R.success(customConditionsService.getFields(entityName, crossTable));
    }

}
