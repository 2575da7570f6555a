/*
 * A general unchecked application error that can be built from a message, a cause, or both.
 */
package com.dravovel.system.exceptions;

/**
 * 应用异常
 */
public class ApplicationException extends RuntimeException {

    public ApplicationException(String message) {
        super(message);
    }

    /**
     * With only a cause, the message becomes the cause's toString.
     */
    public ApplicationException(Throwable cause) {
        super(cause);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
