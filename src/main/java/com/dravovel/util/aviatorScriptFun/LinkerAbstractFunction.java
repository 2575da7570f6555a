/*
 * Base class for Aviator script functions that gives subclasses a way to turn English or Chinese
 * time-unit names into ChronoUnit values.
 */
package com.dravovel.util.aviatorScriptFun;

import com.googlecode.aviator.runtime.function.AbstractFunction;

import java.time.temporal.ChronoUnit;

/**
 * @description: Linker 脚本函数基类
 **/
public abstract class LinkerAbstractFunction extends AbstractFunction {

	/**
	 * 时间单位名转换为 ChronoUnit，如 year/month/week/day/hour/minute/second（可带复数 s）或 年/月/周/日/时/分/秒
	 */
	protected ChronoUnit getChronoUnit(String type) {
		// The input is trimmed and lower-cased, so " Days " maps to DAYS. A null type throws
		// NullPointerException, and any name not listed throws IllegalArgumentException.
		switch (type.trim().toLowerCase()) {
			case "year": case "years": case "年":
				return ChronoUnit.YEARS;
			case "month": case "months": case "月":
				return ChronoUnit.MONTHS;
			case "week": case "weeks": case "周":
				return ChronoUnit.WEEKS;
			case "day": case "days": case "日": case "天":
				return ChronoUnit.DAYS;
			case "hour": case "hours": case "时": case "小时":
				return ChronoUnit.HOURS;
			case "minute": case "minutes": case "分": case "分钟":
				return ChronoUnit.MINUTES;
			case "second": case "seconds": case "秒":
				return ChronoUnit.SECONDS;
			default:
				throw new IllegalArgumentException("Unsupported time unit: " + type);
		}
	}
}
