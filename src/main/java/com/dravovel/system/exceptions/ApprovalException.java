/*
 * An unchecked error for approval handling that carries only a message and no cause.
 */
package com.dravovel.system.exceptions;

/**
 * 审批异常
 */
public class ApprovalException extends RuntimeException {

    public ApprovalException(String message) {
        super(message);
    }
}
