/*
 * Administers API keys under /api/openapi/key. Every handler carries @PermissionAdmin, hands its
 * parameters to OpenApiKeyService, and returns the service result, or an empty success, inside R.
 * Generation binds a new key to a user and returns the key string itself to the caller.
 */
package com.dravovel.api.openapi;

import com.dravovel.metadata.manage.ID;
import com.dravovel.pojo.R;
import com.dravovel.system.annotations.PermissionAdmin;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/openapi/key")
@Api(tags = "开放API Key管理")
public class OpenApiKeyApi {

    @Resource
    private OpenApiKeyService openApiKeyService;

    @PostMapping("/generate")
    @ApiOperation("生成API Key")
    @PermissionAdmin
    public R generate(@RequestParam @ApiParam("绑定用户ID") ID bindUser,
                       @RequestParam(required = false) @ApiParam("描述") String description,
                       @RequestParam(required = false) @ApiParam("过期时间") @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss") Date expireTime) {
        // description and expireTime are optional and reach the service as null when omitted; when
        // given, expireTime must follow the yyyy-MM-dd HH:mm:ss pattern declared on the parameter.
        String keyValue = openApiKeyService.generateKey(bindUser, description, expireTime);
        return R.success(keyValue);
    }

    @GetMapping("/list")
    @ApiOperation("列出所有API Key")
    @PermissionAdmin
    public R list() {
        return R.success(openApiKeyService.listKeys());
    }

    @DeleteMapping("/delete")
    @ApiOperation("删除API Key")
    @PermissionAdmin
    public R delete(@RequestParam @ApiParam("Key ID") ID id) {
        openApiKeyService.deleteKey(id);
        return R.success();
    }

    @PutMapping("/toggle")
    @ApiOperation("启用/禁用API Key")
    @PermissionAdmin
    public R toggle(@RequestParam @ApiParam("Key ID") ID id, @RequestParam @ApiParam("是否启用") boolean enabled) {
        // The target state is passed explicitly along with the key ID rather than being derived
        // here.
        openApiKeyService.toggleKey(id, enabled);
        return R.success();
    }
}
