/*
 * An unchecked error for condition parsing that carries only a message and no cause.
 */
package com.dravovel.system.exceptions;

/**
 * 条件解析异常
 */
public class ConditionParseException extends RuntimeException {

    public ConditionParseException(String message) {
        super(message);
    }
}
