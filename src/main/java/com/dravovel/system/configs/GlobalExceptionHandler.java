/*
 * Turns exceptions thrown by controllers into R error bodies instead of error pages.
 */
package com.dravovel.system.configs;

import com.dravovel.enums.ResultCodeEnum;
import com.dravovel.exception.PermissionException;
import com.dravovel.pojo.R;

import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 异常统一转为R返回
 */
@Slf4j
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(PermissionException.class)
    public R permissionException(PermissionException e) {
        // Keeps the exception's own message but pairs it with the privilege result code.
        return R.error(ResultCodeEnum.PRIVILEGE_ERROR.getCode(), e.getMessage());
    }

    @ExceptionHandler(Exception.class)
    public R exception(Exception e) {
        // Any other exception is logged with its stack trace, and its message, which may be null,
        // is returned as is.
        log.error(e.getMessage(), e);
        return R.error(e.getMessage());
    }
}
