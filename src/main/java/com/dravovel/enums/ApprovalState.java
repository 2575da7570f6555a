/*
 * Lists the approval states, each pairing a code string that equals the constant's own name with a
 * Chinese display label.
 */
package com.dravovel.enums;

/**
 *
 * 审批状态
 *
 */
public enum ApprovalState {

    // 草稿
    DRAFT("DRAFT", "待提交"),

    // 提交
    SUBMIT("SUBMIT", "已提交"),

    // 审批中
    PENDING("PENDING", "待审批"),

    // 已审批
    APPROVED("APPROVED", "已通过"),

    // 已驳回
    REJECTED("REJECTED", "已拒绝"),

    // 已取消
    CANCELED("CANCELED", "已取消"),

    // 已撤回
    REVOKE("REVOKE", "已撤回");

    private final String name;

    private final String label;

    ApprovalState(final String name, final String label) {
        this.name = name;
        this.label = label;
    }

    /**
     * valueOf matches constant names exactly and throws IllegalArgumentException for any other
     * string, such as "xxx".
     */
    public static void main(final String[] args) {
        System.out.println(valueOf("xxx"));
    }
}
