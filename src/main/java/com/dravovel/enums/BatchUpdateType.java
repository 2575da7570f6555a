/*
 * Two ways a batch update can run: by given values or by calculation.
 */
package com.dravovel.enums;

@SuppressWarnings({ "checkstyle:CommentsIndentation", "checkstyle:InvalidJavadocPosition" })
public enum BatchUpdateType {

    VALUES, // 批量方式-值

    SCRIPT // 批量方式-计算

}
