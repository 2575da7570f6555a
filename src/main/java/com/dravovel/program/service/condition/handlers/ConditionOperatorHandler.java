package com.dravovel.program.service.condition.handlers;

import com.dravovel.pojo.condition.ConditionItem;
import com.dravovel.pojo.condition.Operator;

import java.math.BigDecimal;

public interface ConditionOperatorHandler {

    /**
     * 值写成 SQL 字符串（转义反斜杠与单引号）
     */
    static String quote(Object value) {
        // Backslashes and single quotes are both doubled, so a\b'c becomes 'a\\b''c'. A null value
        // becomes the text 'null', not SQL null.
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * 值写成 SQL 数字，不是数字时抛出 NumberFormatException
     */
    static String number(Object value) {
        // Spaces are trimmed and exponents are expanded, so " 1e3 " becomes 1000. A null value
        // gives the SQL literal null.
        return value == null ? "null" : new BigDecimal(value.toString().trim()).toPlainString();
    }

    /**
     * 处理 operator
     *
     * @param conditionItem 条件项
     * @return String SQL
     */
    String handle(String entityName, ConditionItem conditionItem);

    /**
     * 返回本处理器能处理的运算符
     *
     * @return Operator
     */
    Operator getOperator();
}
