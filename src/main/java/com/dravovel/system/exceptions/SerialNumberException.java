/*
 * An unchecked error for automatic numbering that carries only a message and no cause.
 */
package com.dravovel.system.exceptions;

/**
 * 自动编号异常
 */
public class SerialNumberException extends RuntimeException {

    public SerialNumberException(String message) {
        super(message);
    }
}
