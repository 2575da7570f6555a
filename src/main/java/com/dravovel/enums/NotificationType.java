/*
 * Kinds of notification; label() maps each kind to a Chinese display name.
 */
package com.dravovel.enums;

public enum NotificationType {

    SYSTEM, //系统通知

    APPROVAL, //审批通知

    ASSIGN; //分配通知

    public String label() {
        switch (this) {
            case SYSTEM:
                return "系统通知";

            case ASSIGN:
                return "分配通知";

            case APPROVAL:
                return "审批通知";

            // Reached only by a constant added without its own case.
            default:
                return "未知";
        }
    }
}
