/*
 * Exposes role endpoints under /api/role that pass requests straight to RoleService and wrap the
 * results in R.success. Reads return the service result as the payload, while the write and delete
 * endpoints return an empty success.
 */
package com.dravovel.api.role;

import com.dravovel.dto.RoleDTO;
import com.dravovel.metadata.manage.ID;
import com.dravovel.pojo.R;
import com.dravovel.pojo.permission.PermissionContent;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/role")
@Api(tags = "角色")
public class RoleApi {

    @Resource
    RoleService roleService;

    @GetMapping("/list")
    @ApiOperation("角色列表")
    public R list(){
        return R.success(roleService.list());
    }

    @GetMapping("/rolePermissions")
    @ApiOperation("角色权限")
    public R rolePermissions(@RequestParam @ApiParam("角色id") ID roleId){
        // roleId is bound from a request parameter into an ID before it reaches the service.
        return R.success(roleService.rolePermissions(roleId));
    }

    @PostMapping("/savePermissions")
    @ApiOperation("保存角色权限")
    public R savePermissions(@RequestParam @ApiParam("角色id") ID roleId,
                             @RequestBody @ApiParam("权限") Map<String, PermissionContent> permissions){
        // The body map, keyed by string with PermissionContent values, is handed to the service
        // unchanged.
        roleService.savePermissions(roleId, permissions);
        return R.success();
    }

    @PostMapping("/saveRole")
    @ApiOperation("保存角色")
    public R saveRole(@RequestBody @ApiParam("角色") RoleDTO roleDTO){
        // The whole RoleDTO from the request body goes to the service in one call.
        roleService.saveRole(roleDTO);
        return R.success();
    }

    @DeleteMapping("/deleteRole")
    @ApiOperation("删除角色")
    public R deleteRole(@RequestParam @ApiParam("角色id") Long roleId){
        // Here roleId is bound as a Long, unlike the ID-typed parameters elsewhere, and is passed
        // on as is.
        roleService.deleteRole(roleId);
        return R.success();
    }
}
