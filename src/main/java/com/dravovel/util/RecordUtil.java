/*
 * Checks the current user against a list of scope IDs, using UserContext and UserCache.
 */
package com.dravovel.util;

import com.dravovel.metadata.manage.ID;
import com.dravovel.program.cache.UserCache;
import com.dravovel.system.Beans;
import com.dravovel.system.UserContext;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 记录工具
 */
public class RecordUtil {

    private RecordUtil() {
    }

    /**
     * 当前用户是否属于范围之一：范围可以是用户、部门（用户所在部门）或角色（用户的角色之一）
     */
    public static boolean userConformTo(ID[] scopes) {
        // A user must already be bound to UserContext, as AuthInterceptor does for each request.
        ID user = UserContext.getUser();
        UserCache userCache = Beans.get(UserCache.class);
        ID dept = userCache.getDept(user);
        ID[] roles = userCache.getRoles(user);
        for (ID scope : scopes) {
            // Any one of the three matches, e.g. a role ID in scopes matches every user who holds
            // that role; an empty array gives false.
            if (scope.equals(user) || scope.equals(dept) || ArrayUtils.contains(roles, scope)) {
                return true;
            }
        }
        return false;
    }
}
