/*
 * Caches each user's department, role ids, name and avatar path in a static map keyed by user ID,
 * filling an entry from the User record on its first lookup. Every getter goes through getUser,
 * which returns a fixed entry for the system user and null for a null or unknown id. clearCache
 * empties the map, and UserService calls it after each user save.
 */
package com.dravovel.program.cache;

import com.dravovel.api.dept.DeptService;
import com.dravovel.api.role.RoleService;
import com.dravovel.api.user.UserService;
import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.program.service.filestorage.FileStorage;
import com.dravovel.system.UserContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 用户信息缓存（部门、角色、姓名、头像）
 */
@Component
public class UserCache {

    /**
     * 系统用户，没有 User 记录
     */
    private static final UserInfo SYSTEM_USER = new UserInfo(DeptService.ROOT_DEPT, new ID[]{RoleService.SYSTEM_ROLE}, "系统", null);

    private static final Map<ID, UserInfo> USERS = new ConcurrentHashMap<>();

    @Resource
    LinkerDB linkerDB;

    @Resource
    FileStorage fileStorage;

    public ID getDept(ID userId) {
        UserInfo user = getUser(userId);
        return user == null ? null : user.dept;
    }

    public ID[] getRoles(ID userId) {
        UserInfo user = getUser(userId);
        // Never returns null: an unknown user, or one without roles, yields an empty array.
        return user == null || user.roles == null ? new ID[0] : user.roles;
    }

    public String getUserName(ID userId) {
        UserInfo user = getUser(userId);
        return user == null ? null : user.name;
    }

    /**
     * 头像地址
     */
    public String getUserAvatar(ID userId) {
        UserInfo user = getUser(userId);
        // The stored avatar value is passed to FileStorage to build the address; an empty value
        // yields null.
        return user == null || StringUtils.isEmpty(user.avatar) ? null : fileStorage.url(user.avatar);
    }

    /**
     * 当前用户是否是管理员
     */
    public boolean isAdmin() {
        // A null or unknown current user has no roles, so this returns false.
        return ArrayUtils.contains(getRoles(UserContext.getUser()), RoleService.ADMIN_ROLE);
    }

    public void clearCache() {
        USERS.clear();
    }

    private UserInfo getUser(ID userId) {
        if (userId == null) {
            return null;
        }
        if (userId.equals(UserService.SYSTEM)) {
            return SYSTEM_USER;
        }
        UserInfo user = USERS.get(userId);
        if (user == null) {
            Record record = linkerDB.find(userId, false, "dept", "roleList", "userName", "avatar");
            // Missing users are not cached, so each lookup of an unknown id queries the database
            // again.
            if (record == null) {
                return null;
            }
            user = new UserInfo(record.getId("dept"), record.getIDArray("roleList"), record.getString("userName"), record.getString("avatar"));
            USERS.put(userId, user);
        }
        return user;
    }

    @AllArgsConstructor
    private static class UserInfo {
        ID dept;
        ID[] roles;
        String name;
        String avatar;
    }
}
