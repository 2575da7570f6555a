/*
 * Script function dictValue: looks up a dictionary option from an entity name, a field name and a
 * third string key, and returns the option's value wrapped as an ID.
 */
package com.dravovel.util.aviatorScriptFun;

import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;
import com.dravovel.functional.dict.DictCache;
import com.dravovel.functional.dict.DictOption;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;

import java.util.Map;

/**
 * @description: 字典值函数
 **/
public class DictValueFunction extends LinkerAbstractFunction {
	
	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject a1, AviatorObject a2, AviatorObject a3) {
		
		String entityName = FunctionUtils.getStringValue(a1, env);
		// The entity is resolved by name only to obtain its entity code for the cache lookup.
		Entity entity = MetadataHelper.checkAndGetEntity(entityName);
		String fieldName = FunctionUtils.getStringValue(a2, env);
		
		DictOption option = DictCache.getInstance().getOption(entity.getEntityCode(), fieldName, FunctionUtils.getStringValue(a3, env));
		// An unmatched option yields a script null instead of an error.
		if (option == null) {
			return AviatorRuntimeJavaType.valueOf(null);
		}
		return AviatorRuntimeJavaType.valueOf(ID.id(option.getValue()));
	}
	
	@Override
	public String getName() {
		return "dictValue";
	}
}
