/*
 * Script function date_diff: counts the units, named by the third argument, between two Date
 * arguments after converting both to LocalDateTime.
 */
package com.dravovel.util.aviatorScriptFun;

import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;
import com.dravovel.util.DateUtil;

import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;

/**
 * @description: 计算2个日期之间的时间差
 **/
public class DateDiffFunction extends LinkerAbstractFunction {
	
	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject a1, AviatorObject a2, AviatorObject a3) {
		Date start = (Date) FunctionUtils.getJavaObject(a1, env);
		Date end = (Date) FunctionUtils.getJavaObject(a2, env);
		String type = FunctionUtils.getStringValue(a3, env);
		
		ChronoUnit chronoUnit = getChronoUnit(type);
		// ChronoUnit.between counts only complete units and returns a long that is negative when
		// end precedes start; from 10:00 to 11:59 in hours it gives 1.
		return AviatorRuntimeJavaType.valueOf(chronoUnit.between(DateUtil.convertUsingInstant(start), DateUtil.convertUsingInstant(end)));
	}
	
	@Override
	public String getName() {
		return "date_diff";
	}
}
