/*
 * Script function round_half_up rounds its first number to the number of decimals given by the
 * second, with halves rounded away from zero.
 */
package com.dravovel.util.aviatorScriptFun;

import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * @description: round_half_up 函数
 **/
public class RoundHalfUpFunction extends LinkerAbstractFunction {
	
	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject a1, AviatorObject a2) {
		Number number = FunctionUtils.getNumberValue(a1, env);
		Number scale = FunctionUtils.getNumberValue(a2, env);
		// The value passes through double, so 2.345 becomes BigDecimal 2.345 and scale 2 gives
		// 2.35. A fractional scale is truncated by intValue.
		BigDecimal result = BigDecimal.valueOf(number.doubleValue()).setScale(scale.intValue(), RoundingMode.HALF_UP);
		return AviatorRuntimeJavaType.valueOf(result);
	}
	
	@Override
	public String getName() {
		return "round_half_up";
	}
}
