/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.metadata.manage.field.extra;

import lombok.Data;

/**
 * 小数字段扩展
 */
@Data
public class DecimalExtra {

    private String formula;

    private int digit;
}
