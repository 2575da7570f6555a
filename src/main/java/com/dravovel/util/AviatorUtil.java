/*
 * Evaluates Aviator scripts in one shared evaluator, whose custom functions are registered once
 * when the class loads. Script variables come either from a caller's map or from a record's
 * fields; a record ID is first loaded through LinkerDB. Each field becomes a variable named after
 * the field, and reference fields are passed as IDs rather than as raw values.
 */
package com.dravovel.util;

import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.FieldTypeManage;
import com.dravovel.persistence.manage.Record;
import com.dravovel.system.Beans;
import com.dravovel.util.aviatorScriptFun.CallerFunction;
import com.dravovel.util.aviatorScriptFun.DateAddFunction;
import com.dravovel.util.aviatorScriptFun.DateDiffFunction;
import com.dravovel.util.aviatorScriptFun.DictValueFunction;
import com.dravovel.util.aviatorScriptFun.QueryByIdFunction;
import com.dravovel.util.aviatorScriptFun.QueryFunction;
import com.dravovel.util.aviatorScriptFun.RoundHalfUpFunction;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.AviatorEvaluatorInstance;

import java.util.HashMap;
import java.util.Map;

/**
 * Aviator 脚本执行
 */
public class AviatorUtil {

    /**
     * A private instance, so the functions added here do not change the global evaluator.
     */
    private static final AviatorEvaluatorInstance AVIATOR = AviatorEvaluator.newInstance();

    static {
        // Runs once when the class loads, so every execute call sees all seven functions.
        AVIATOR.addFunction(new CallerFunction());
        AVIATOR.addFunction(new DateAddFunction());
        AVIATOR.addFunction(new DateDiffFunction());
        AVIATOR.addFunction(new DictValueFunction());
        AVIATOR.addFunction(new QueryByIdFunction());
        AVIATOR.addFunction(new QueryFunction());
        AVIATOR.addFunction(new RoundHalfUpFunction());
    }

    private AviatorUtil() {
    }

    public static Object execute(String script, Map<String, Object> env) {
        // The third argument asks Aviator to cache the compiled script by its text, so a script
        // that repeats is compiled only once.
        return AVIATOR.execute(script, env, true);
    }

    /**
     * 以记录的字段值为变量执行脚本，引用/单选字段的值为 ID，多引用为 ID[]
     */
    public static Object execute(String script, ID recordId) {
        // The false flag is passed through to find as given; if find yields null, the script runs
        // with an empty variable map.
        return execute(script, Beans.get(LinkerDB.class).find(recordId, false));
    }

    /**
     * 以给定记录（如删除前的记录）的字段值为变量执行脚本
     */
    public static Object execute(String script, Record record) {
        Map<String, Object> env = new HashMap<>();
        // A null record leaves the map empty, so the script runs without any field variables.
        if (record != null) {
            for (Field field : record.getEntity().getFields()) {
                String name = field.getName();
                // Types are compared with ==, which matches only the very same type object.
                if (field.getFieldType() == FieldTypeManage.CITE || field.getFieldType() == FieldTypeManage.RADIO) {
                    env.put(name, record.getId(name));
                } else if (field.getFieldType() == FieldTypeManage.CITE_LIST) {
                    env.put(name, record.getIDArray(name));
                } else {
                    env.put(name, record.get(name));
                }
            }
        }
        // Delegates to the map overload, so the script goes through the same cached evaluator.
        return execute(script, env);
    }
}
