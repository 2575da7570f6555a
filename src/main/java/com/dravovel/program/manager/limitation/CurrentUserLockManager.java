/*
 * Hands out one ReentrantLock per current user and operation type, created on first request and
 * kept in a static map.
 */
package com.dravovel.program.manager.limitation;

import com.dravovel.system.UserContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.stereotype.Component;

/**
 * 当前用户锁：同一用户、同一类操作共用一把锁
 */
@Component
public class CurrentUserLockManager {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    public ReentrantLock getLock(LockType lockType) {
        // The key joins the user id and the enum name with '#'; with no current user, all such
        // callers share the 'null#...' lock.
        return LOCKS.computeIfAbsent(UserContext.getUser() + "#" + lockType, key -> new ReentrantLock());
    }

    public enum LockType {
        // 获取待推送通知
        GET_PUSH_NOTIFICATION
    }
}
