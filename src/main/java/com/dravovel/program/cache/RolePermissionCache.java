/*
 * Resolves the data permission a role has for each permission item. Each role's map from
 * permission code to content is loaded from RolePermission rows into a static map on first use,
 * and load with reload true refreshes one role. Admin and system roles bypass the table entirely.
 */
package com.dravovel.program.cache;

import com.alibaba.fastjson.JSON;
import com.dravovel.api.role.RoleService;
import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.manage.ID;
import com.dravovel.permission.PermissionItem;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.condition.ConditionEntry;
import com.dravovel.pojo.permission.PermissionContent;
import com.dravovel.system.Beans;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 角色权限缓存 key:角色ID value:(权限编码 -> 权限内容)
 */
@Component
public class RolePermissionCache {

    /**
     * 全部数据
     */
    private static final int DEPTH_ALL = 4;

    private static final Map<ID, Map<String, PermissionContent>> CACHE = new ConcurrentHashMap<>();

    /**
     * 角色对权限项的权限内容；没有配置时为 depth 0（无权限）
     */
    public PermissionContent getPermissionContent(ID roleId, PermissionItem permissionItem) {
        // Admin and system roles always get depth 4 with no extra condition, without touching the
        // cache or the database.
        if (RoleService.ADMIN_ROLE.equals(roleId) || RoleService.SYSTEM_ROLE.equals(roleId)) {
            return new PermissionContent(DEPTH_ALL, null);
        }
        PermissionContent permissionContent = load(roleId, false).get(permissionItem.getCode());
        // A code with no row gives depth 0 with no condition instead of null, so callers need no
        // null check.
        return permissionContent == null ? new PermissionContent(0, null) : permissionContent;
    }

    /**
     * 加载角色权限
     *
     * @param reload 是否从数据库重新加载
     */
    public Map<String, PermissionContent> load(ID roleId, boolean reload) {
        Map<String, PermissionContent> permissions = CACHE.get(roleId);
        if (permissions != null && !reload) {
            return permissions;
        }
        permissions = new HashMap<>();
        // LinkerDB 依赖权限管理，这里按需取用
        for (Record record : Beans.get(LinkerDB.class).queryNoPermission("select permissionCode, depth, extras from RolePermission where roleId = ?", roleId).records()) {
            // Empty extras mean no extra condition; otherwise the JSON is parsed into a
            // ConditionEntry.
            String extras = record.getString("extras");
            permissions.put(record.getString("permissionCode"), new PermissionContent(record.getInt("depth"),
                    StringUtils.isEmpty(extras) ? null : JSON.parseObject(extras, ConditionEntry.class)));
        }
        // The map is fully built before this single put, so concurrent readers see either the old
        // map or the new one, never a half-filled map.
        CACHE.put(roleId, permissions);
        return permissions;
    }
}
