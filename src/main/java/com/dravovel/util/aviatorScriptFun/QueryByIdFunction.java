/*
 * Script function queryById takes an ID and a comma-separated field list, and returns the record's
 * data map, the bare ID value, or null.
 */
package com.dravovel.util.aviatorScriptFun;

import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;
import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.system.Beans;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class QueryByIdFunction extends LinkerAbstractFunction {
	
	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject a1, AviatorObject a2) {
		ID id = (ID) FunctionUtils.getJavaObject(a1, env);
		
		if (id == null) {
			return AviatorRuntimeJavaType.valueOf(null);
		}
		
		String fields = FunctionUtils.getStringValue(a2, env);
		
		// With an empty field list the database is skipped: queryById(id, '') returns
		// id.getValue().
		if (StringUtils.isEmpty(fields)) {
			return AviatorRuntimeJavaType.valueOf(id.getValue());
		}
		LinkerDB linkerDB = Beans.get(LinkerDB.class);
		// Names are split on commas as they stand, so 'a, b' passes ' b' with its leading space.
		String[] fieldsArrays = fields.split(",");
		Record record = linkerDB.find(id, fieldsArrays);
		// A missing record gives null, not an empty map.
		if (record == null) {
			return AviatorRuntimeJavaType.valueOf(null);
		}
		return AviatorRuntimeJavaType.valueOf(record.getData());
	}
	
	@Override
	public String getName() {
		return "queryById";
	}
}
