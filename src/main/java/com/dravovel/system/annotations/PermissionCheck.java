/*
 * Marks a method with a required permission code and a depth that defaults to 0. Runtime retention
 * keeps the annotation readable by reflection while the program runs.
 */
package com.dravovel.system.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定了权限代码的接口
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface PermissionCheck {
    String permissionCode();
    public int depth() default 0;
}
