/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.metadata.manage.field.extra;

/**
 * 序列号重置周期
 */
public enum ResetCycleEnum {
    DAY, MONTH, YEAR
}
