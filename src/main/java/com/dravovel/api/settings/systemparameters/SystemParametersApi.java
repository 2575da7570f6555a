/*
 * Exposes REST endpoints that read and write system parameters through SystemParametersService,
 * plus a refresh endpoint that reloads metadata and clears several caches. Each endpoint wraps its
 * outcome in R.success: reads return the service's value directly, and writes and refresh return
 * an empty success.
 */
package com.dravovel.api.settings.systemparameters;

import com.alibaba.fastjson.JSONObject;
import com.dravovel.api.openapi.OpenApiKeyService;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.pojo.R;
import com.dravovel.program.cache.OptionsCache;
import com.dravovel.program.cache.UserCache;
import com.dravovel.system.annotations.IgnoreToken;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统参数设置
 */
@RestController
@RequestMapping("/api/settings/systemParameters")
@Api(tags = "系统参数")
public class SystemParametersApi {
    /**
     * The service does all parameter storage; the other three beans are used only by refresh to
     * drop their cached state.
     */
    @Resource SystemParametersService systemParametersService;
    @Resource UserCache userCache;
    @Resource OptionsCache optionsCache;
    @Resource OpenApiKeyService openApiKeyService;
    /**
     * 获取系统参数
     */
    @GetMapping("/getParameter")
    public R getSystemParameter(@RequestParam String parameterName) {
        return R.success(systemParametersService.getParameter(parameterName));
    }

    /**
     * 获取所有系统参数
     */
    @GetMapping("/getAllParameter")
    public R getAllSystemParameter() {
        return R.success(systemParametersService.getAllParameter());
    }

    /**
     * 设置系统参数
     * 参数对象中每一个元素，key为参数名，value为参数内容
     */
    @PostMapping("/setParameter")
    public R setSystemParameter(@RequestBody JSONObject parameter) {
        // Each key of the JSON body is a parameter name and its value is the new content; the
        // whole object goes to the service in a single call.
        systemParametersService.setParameter(parameter);
        return R.success();
    }

    /**
     * 系统刷新
     */
    @PostMapping("/refresh")
    @ApiOperation("系统刷新")
    @IgnoreToken
    public R refresh() {
        // Metadata is reloaded first, then each cache is cleared in turn; an exception from any
        // step stops the later steps from running.
        MetadataHelper.reload();
        systemParametersService.clearCache();
        userCache.clearCache();
        optionsCache.clearCache();
        openApiKeyService.clearCache();
        return R.success();
    }
}
