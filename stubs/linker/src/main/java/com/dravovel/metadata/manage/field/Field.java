/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.metadata.manage.field;

import com.dravovel.metadata.manage.field.extra.CiteExtra;
import com.dravovel.metadata.manage.field.extra.DecimalExtra;
import com.dravovel.metadata.manage.field.extra.IntExtra;
import com.dravovel.metadata.manage.field.extra.SerialNumberExtra;

import lombok.Data;

/**
 * 字段元数据
 */
@Data
public class Field {

    private String name;

    private String label;

    private String column;

    private FieldType fieldType;

    private String cited;

    private String[] cites;

    private int entityCode;

    private String defaultValue;

    private DecimalExtra decimalExtra;

    private IntExtra intExtra;

    private CiteExtra citeExtra;

    private SerialNumberExtra serialNumberExtra;

    private boolean creatable = true;

    private boolean modifiable = true;

    private boolean system;

    private boolean ghost;

    /** 来自 meta_field 表（而非资源文件） */
    private boolean databaseField;

    /**
     * 整数/小数字段的计算公式
     */
    public String getFormula() {
        if (decimalExtra != null) {
            return decimalExtra.getFormula();
        }
        return intExtra == null ? null : intExtra.getFormula();
    }
}
