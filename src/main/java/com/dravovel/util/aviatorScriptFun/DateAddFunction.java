/*
 * Script function date_add: shifts a Date (first argument) by an amount (second) of the unit named
 * by the third, returning a new Date.
 */
package com.dravovel.util.aviatorScriptFun;

import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;
import com.dravovel.util.DateUtil;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;

/**
 * @description: 日期计算函数 按单位计算
 **/
public class DateAddFunction extends LinkerAbstractFunction {
	
	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject a1, AviatorObject a2, AviatorObject a3) {
		// The cast requires the first argument to evaluate to a java.util.Date.
		Date date = (Date) FunctionUtils.getJavaObject(a1, env);
		Number amount = FunctionUtils.getNumberValue(a2, env);
		String type = FunctionUtils.getStringValue(a3, env);
		
		// 解析时间单位
		ChronoUnit chronoUnit = getChronoUnit(type);
		
		// 转换计算
		LocalDateTime result = chronoUnit.addTo(DateUtil.convertUsingInstant(date), amount.intValue());
		return AviatorRuntimeJavaType.valueOf(DateUtil.convertDateUsingInstant(result));
	}
	
	@Override
	public String getName() {
		return "date_add";
	}
}
