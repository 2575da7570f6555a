/*
 * Holds the current user's ID separately for each thread, so code running on that thread can read
 * it without passing it along. Callers set the user, read it while working, then remove it.
 */
package com.dravovel.system;

import com.dravovel.metadata.manage.ID;

/**
 * 用户变量
 */
public class UserContext {
    private UserContext() {
    }

    /**
     * 用户信息
     */
    private final static ThreadLocal<ID> THREAD_LOCAL = new ThreadLocal<>();

    /**
     * 设置用户
     *
     * @param userId
     */
    public static void setUser(ID userId) {
        THREAD_LOCAL.set(userId);
    }

    /**
     * 获取用户
     *
     * @return
     */
    public static ID getUser() {
        return THREAD_LOCAL.get();
    }

    /**
     * 移除用户
     */
    public static void removeUser() {
        // Removing matters on pooled threads, which would otherwise still hold the previous task's
        // user.
        THREAD_LOCAL.remove();
    }

}
