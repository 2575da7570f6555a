/*
 * Script function query runs a SQL string with a list of positional parameters through LinkerDB,
 * and returns each row's data map in a list.
 */
package com.dravovel.util.aviatorScriptFun;

import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorRuntimeJavaType;
import com.dravovel.core.LinkerDB;
import com.dravovel.persistence.manage.Record;
import com.dravovel.system.Beans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryFunction extends LinkerAbstractFunction {
	
	@Override
	public AviatorObject call(Map<String, Object> env, AviatorObject a1, AviatorObject a2) {
		String sql = FunctionUtils.getStringValue(a1, env);
		// The second argument must evaluate to a List; its elements are bound to the SQL
		// placeholders in list order.
		List<Object> params = (List<Object>) FunctionUtils.getJavaObject(a2, env);
		
		// When no rows match, the script gets an empty list rather than null.
		List<Map<String, Object>> data = new ArrayList<>();
		
		LinkerDB linkerDB = Beans.get(LinkerDB.class);
		List<Record> records = linkerDB.query(sql, params.toArray()).records();
		// Rows keep the order in which records() returns them.
		for (Record record : records) {
			data.add(record.getData());
		}
		return AviatorRuntimeJavaType.valueOf(data);
	}
	
	@Override
	public String getName() {
		return "query";
	}
}
