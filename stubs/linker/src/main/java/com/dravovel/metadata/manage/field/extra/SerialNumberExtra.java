/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.metadata.manage.field.extra;

import lombok.Data;

/**
 * 序列号字段扩展
 */
@Data
public class SerialNumberExtra {

    private String formula;

    private int step = 1;

    private ResetCycleEnum resetCycle;
}
