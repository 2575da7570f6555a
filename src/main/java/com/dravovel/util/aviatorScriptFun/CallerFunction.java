/*
 * Registers a zero-argument script function named caller that yields the value of the user
 * currently held in UserContext.
 */
package com.dravovel.util.aviatorScriptFun;

import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;
import com.dravovel.system.UserContext;

import java.util.Map;

/**
 * @description: 调用方Caller
 **/
public class CallerFunction extends LinkerAbstractFunction {
	
	@Override
	public AviatorObject call(Map<String, Object> env) {
		// Scripts receive the user's raw value, not the user object itself.
		return AviatorRuntimeJavaType.valueOf(UserContext.getUser().getValue());
	}
	
	@Override
	public String getName() {
		return "caller";
	}
}
