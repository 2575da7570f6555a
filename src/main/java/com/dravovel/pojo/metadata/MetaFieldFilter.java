/*
 * Carries the options for filtering metadata fields as a Swagger API model: type lists to include
 * or ignore, field names to keep or drop, and flags for system and ghost fields. All four array
 * fields start null and the three flags start false. Getters and setters hold the values as given.
 * equals, hashCode and toString walk each array by content through the java.util.Arrays deep
 * helpers, so two filters with equal element lists match even when they hold different array
 * objects.
 */
package com.dravovel.pojo.metadata;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "字段过滤参数")
public class MetaFieldFilter {
    /**
     * Null and an empty array are different states here: Arrays.deepEquals treats null as equal
     * only to null, and deepHashCode gives 0 for null but 1 for an empty array.
     */
    @ApiModelProperty(value = "仅查询这些类型")
    String[] types;
    @ApiModelProperty(value = "忽略系统字段")
    boolean ignoreSystem;
    @ApiModelProperty(value = "只查询系统字段")
    boolean onlySystem;
    @ApiModelProperty(value = "忽略这些类型")
    String[] ignoreTypes;
    @ApiModelProperty(value = "忽略这些字段")
    String[] ignoreFields;
    @ApiModelProperty(value = "只要这些字段")
    String[] fields;
    @ApiModelProperty(value = "忽略ghost字段")
    boolean ignoreGhost;

    public String[] getTypes() {
        return types;
    }

    public boolean isIgnoreSystem() {
        return ignoreSystem;
    }

    public boolean isOnlySystem() {
        return onlySystem;
    }

    public String[] getIgnoreTypes() {
        return ignoreTypes;
    }

    public String[] getIgnoreFields() {
        return ignoreFields;
    }

    public String[] getFields() {
        return fields;
    }

    public boolean isIgnoreGhost() {
        return ignoreGhost;
    }

    /**
     * The array is kept by reference, so changing its elements afterwards changes this filter's
     * equality and hash.
     */
    public void setTypes(String[] types) {
        this.types = types;
    }

    public void setIgnoreSystem(boolean ignoreSystem) {
        this.ignoreSystem = ignoreSystem;
    }

    public void setOnlySystem(boolean onlySystem) {
        this.onlySystem = onlySystem;
    }

    public void setIgnoreTypes(String[] ignoreTypes) {
        this.ignoreTypes = ignoreTypes;
    }

    public void setIgnoreFields(String[] ignoreFields) {
        this.ignoreFields = ignoreFields;
    }

    public void setFields(String[] fields) {
        this.fields = fields;
    }

    public void setIgnoreGhost(boolean ignoreGhost) {
        this.ignoreGhost = ignoreGhost;
    }


    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MetaFieldFilter)) return false;
        final MetaFieldFilter other = (MetaFieldFilter) o;
        if (!other.canEqual(this)) return false;
        // Arrays are compared element by element with deepEquals, not with ==, so a copied array
        // with the same strings still counts as equal; element order matters.
        if (!java.util.Arrays.deepEquals(this.getTypes(), other.getTypes())) return false;
        if (this.isIgnoreSystem() != other.isIgnoreSystem()) return false;
        if (this.isOnlySystem() != other.isOnlySystem()) return false;
        if (!java.util.Arrays.deepEquals(this.getIgnoreTypes(), other.getIgnoreTypes())) return false;
        if (!java.util.Arrays.deepEquals(this.getIgnoreFields(), other.getIgnoreFields())) return false;
        if (!java.util.Arrays.deepEquals(this.getFields(), other.getFields())) return false;
        if (this.isIgnoreGhost() != other.isIgnoreGhost()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MetaFieldFilter;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Each array contributes its deepHashCode, which matches the deepEquals checks in equals
        // so that equal filters hash alike.
        result = result * PRIME + java.util.Arrays.deepHashCode(this.getTypes());
        result = result * PRIME + (this.isIgnoreSystem() ? 79 : 97);
        result = result * PRIME + (this.isOnlySystem() ? 79 : 97);
        result = result * PRIME + java.util.Arrays.deepHashCode(this.getIgnoreTypes());
        result = result * PRIME + java.util.Arrays.deepHashCode(this.getIgnoreFields());
        result = result * PRIME + java.util.Arrays.deepHashCode(this.getFields());
        result = result * PRIME + (this.isIgnoreGhost() ? 79 : 97);
        return result;
    }

    @Override
    public String toString() {
        // deepToString prints a null array as null and otherwise lists its elements in brackets.
        return "MetaFieldFilter(types=" + java.util.Arrays.deepToString(this.getTypes()) + ", ignoreSystem=" + this.isIgnoreSystem() + ", onlySystem=" + this.isOnlySystem() + ", ignoreTypes=" + java.util.Arrays.deepToString(this.getIgnoreTypes()) + ", ignoreFields=" + java.util.Arrays.deepToString(this.getIgnoreFields()) + ", fields=" + java.util.Arrays.deepToString(this.getFields()) + ", ignoreGhost=" + this.isIgnoreGhost() + ")";
    }
}
