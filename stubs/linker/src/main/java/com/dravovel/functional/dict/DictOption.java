/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.functional.dict;

/**
 * 数据字典选项（单选字段）
 */
public class DictOption {

    private Long value;

    private String label;

    public DictOption() {
    }

    public DictOption(Long value, String label) {
        this.value = value;
        this.label = label;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
