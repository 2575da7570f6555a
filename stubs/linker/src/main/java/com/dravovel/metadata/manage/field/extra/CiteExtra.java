/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.metadata.manage.field.extra;

import lombok.Data;

/**
 * 引用字段扩展（保存在 meta_field 中，调用方只整体读写）
 */
@Data
public class CiteExtra {
}
