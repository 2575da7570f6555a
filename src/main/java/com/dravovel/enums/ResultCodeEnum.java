/*
 * Response codes with Chinese messages, read through getCode and getMessage. Three-digit codes
 * follow HTTP statuses; four-digit codes extend the status given by their first three digits, e.g.
 * 4034 under 403, 4012 under 401, 5001 under 500.
 */
package com.dravovel.enums;

import lombok.ToString;

/*
 * 响应码枚举，参考HTTP状态码的语义
 */
@ToString
public enum ResultCodeEnum {
    // 成功状态码
    SUCCESS(200, "成功"),

    //权限通用错误
    PRIVILEGE_ERROR(403, "权限异常"),

    /**
     * Codes 4031 to 4036 narrow 403 to the kind of access that was refused.
     */
    PRIVILEGE_ADMIN_ERROR(4031, "权限异常，仅限管理员"),

    NO_PRIVILEGE_UPDATE_ERROR(4032, "无权限更新"),

    NO_PRIVILEGE_CREATE_ERROR(4033, "无权限新建"),

    NO_PRIVILEGE_READ_ERROR(4034, "无权限读取"),

    NO_PRIVILEGE_DELETE_ERROR(4035, "无权限删除"),

    NO_PRIVILEGE_ASSIGN_ERROR(4036, "无权限分配"),

    // 记录找不到
    RECORD_NOT_FOUND_ERROR(404, "记录不存在或者已经被删除"),

    //系统登录失败
    LOGIN_ERROR(401, "用户认证失败"),

    SYSTEM_ERROR(500, "系统异常"),

    // 数据更新相关

    AUDIT_PENDING_UPDATE_ERROR(5001, "记录正在审批，禁止更新"), // 审批中不允许更新

    AUDIT_APPROVED_UPDATE_ERROR(5002, "记录审批已通过，禁止更新"), // 审批已通过不允许更新

    /**
     * Declared after the 500x codes, so ordinal() order does not follow numeric code order.
     */
    SYSTEM_TOKEN_ERROR(4011, "非法token"),

    OPEN_API_KEY_ERROR(4012, "无效的API Key");

    private final int code;

    private final String message;

    ResultCodeEnum(final int code, final String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

}
