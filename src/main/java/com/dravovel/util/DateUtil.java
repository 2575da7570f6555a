/*
 * Converts between Date and LocalDateTime in the JVM's default time zone, and parses text into
 * Date, leaving format detection to Hutool's parser.
 */
package com.dravovel.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    private DateUtil() {
    }

    public static LocalDateTime convertUsingInstant(Date date) {
        // 不用 date.toInstant()：java.sql.Date 不支持
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    public static Date convertDateUsingInstant(LocalDateTime localDateTime) {
        // A local time that falls in a daylight-saving gap is moved forward by the length of the
        // gap, following atZone.
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 解析日期（yyyy-MM-dd 等常见格式），取当天零点
     */
    public static Date isoDate(String text) {
        // Drops the time part, so a text that includes a time yields the same day at 00:00:00.
        return cn.hutool.core.date.DateUtil.beginOfDay(cn.hutool.core.date.DateUtil.parse(text)).toJdkDate();
    }

    /**
     * 解析日期时间（yyyy-MM-dd HH:mm:ss、ISO 8601 等常见格式）
     */
    public static Date isoDateTime(String text) {
        // Hutool's parser picks the format, and the result is converted to a plain java.util.Date.
        return cn.hutool.core.date.DateUtil.parse(text).toJdkDate();
    }

    /**
     * 解析时间（HH:mm:ss、HH:mm），日期部分为当天
     */
    public static Date isoTime(String text) {
        // Makes the same parse call as isoDateTime, so telling a time apart from a date-time is
        // left to Hutool's parser.
        return cn.hutool.core.date.DateUtil.parse(text).toJdkDate();
    }
}
