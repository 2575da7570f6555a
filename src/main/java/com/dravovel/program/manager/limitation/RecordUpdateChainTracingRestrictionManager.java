/*
 * Keeps a per-thread set of record#event pairs so that an event updates the same record only once
 * per transaction. reachingTheLimit records a pair and reports repeats, while hasTriggered only
 * checks. The set is created lazily and, when transaction synchronization is active, removed once
 * the transaction completes.
 */
package com.dravovel.program.manager.limitation;

import com.dravovel.metadata.manage.ID;

import java.util.HashSet;
import java.util.Set;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 记录更新链路追踪限制：同一次保存（同一事务、同一线程）中，一个事件对同一条记录只能更新一次，防止事件互相触发形成死循环
 */
public class RecordUpdateChainTracingRestrictionManager {

    /**
     * 本线程已被事件更新过的 记录ID#事件ID，最外层事务结束时清除
     */
    private static final ThreadLocal<Set<String>> TRACED = new ThreadLocal<>();

    private RecordUpdateChainTracingRestrictionManager() {
    }

    /**
     * 事件更新记录前调用：第一次记下并返回 false，之后返回 true；eventId 为空（用户自己的保存）不受限制
     */
    public static boolean reachingTheLimit(ID recordId, ID eventId) {
        if (eventId == null) {
            return false;
        }
        Set<String> traced = TRACED.get();
        if (traced == null) {
            traced = new HashSet<>();
            TRACED.set(traced);
            // The cleanup hook is registered only together with a new set, so later calls in the
            // same transaction add no further hooks.
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                    @Override
                    public void afterCompletion(int status) {
                        TRACED.remove();
                    }
                });
            }
        }
        // Set.add returns false for a pair already present; e.g. a second call for record 5 and
        // event 9 finds '5#9' and returns true.
        return !traced.add(recordId + "#" + eventId);
    }

    /**
     * 该事件是否已经更新过该记录（只查询，不记录）
     */
    public static boolean hasTriggered(ID recordId, ID eventId) {
        Set<String> traced = TRACED.get();
        return traced != null && traced.contains(recordId + "#" + eventId);
    }
}
