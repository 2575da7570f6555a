/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.metadata.manage;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/**
 * 记录 ID：实体编码 × 10^13 + 序号
 */
public final class ID implements Serializable {

    public static final long CODE_FACTOR = 10_000_000_000_000L;

    private final long value;

    @JSONCreator
    private ID(@JSONField(name = "value") long value) {
        this.value = value;
    }

    public static ID id(long value) {
        return new ID(value);
    }

    public static ID id(Long value) {
        return value == null ? null : new ID(value);
    }

    public static ID id(String value) {
        return value == null || value.trim().isEmpty() ? null : new ID(Long.parseLong(value.trim()));
    }

    public static ID id(int entityCode, long sequence) {
        return new ID(entityCode * CODE_FACTOR + sequence);
    }

    public Long getValue() {
        return value;
    }

    public int getCode() {
        return (int) (value / CODE_FACTOR);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ID && ((ID) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
