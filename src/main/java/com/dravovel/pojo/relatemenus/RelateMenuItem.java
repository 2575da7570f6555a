/*
 * Mutable bean that holds an entity, the parallel field-name and field-type arrays, two condition
 * entries, a display name and a count. Plain getters and setters expose each field. Value
 * equality, hashing and string form cover all seven fields and handle arrays by content. Because
 * hashCode depends on mutable state, changing an item after storing it in a hashed collection
 * changes its hash.
 */
package com.dravovel.pojo.relatemenus;

import com.dravovel.dto.EntityInfoDTO;
import com.dravovel.pojo.condition.ConditionEntry;

/**
 * 详情的相关列表的
 * **/
public class RelateMenuItem {

    EntityInfoDTO entity;
    /**Array String**/
    String[] relateFields;
    /**每个relateFields对应的字段类型*/
    String[] relateFieldsType;
    ConditionEntry conditionEntry;

    /**额外的条件**/
    ConditionEntry extraCondition;
    /**显示名**/
    String showName;

    /**
     * Defaults to 0 and takes part in equals and hashCode like every other field.
     */
    int count;

    public EntityInfoDTO getEntity() {
        return entity;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to its elements change this item.
     */
    public String[] getRelateFields() {
        return relateFields;
    }

    public String[] getRelateFieldsType() {
        return relateFieldsType;
    }

    public ConditionEntry getConditionEntry() {
        return conditionEntry;
    }

    public ConditionEntry getExtraCondition() {
        return extraCondition;
    }

    public String getShowName() {
        return showName;
    }

    public int getCount() {
        return count;
    }

    public void setEntity(EntityInfoDTO entity) {
        this.entity = entity;
    }

    /**
     * Stores the caller's array reference as-is, without copying it.
     */
    public void setRelateFields(String[] relateFields) {
        this.relateFields = relateFields;
    }

    public void setRelateFieldsType(String[] relateFieldsType) {
        this.relateFieldsType = relateFieldsType;
    }

    public void setConditionEntry(ConditionEntry conditionEntry) {
        this.conditionEntry = conditionEntry;
    }

    public void setExtraCondition(ConditionEntry extraCondition) {
        this.extraCondition = extraCondition;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public void setCount(int count) {
        this.count = count;
    }


    /**
     * Fields are compared in declaration order, and the first mismatch returns false. A null field
     * equals only null.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof RelateMenuItem)) return false;
        final RelateMenuItem other = (RelateMenuItem) o;
        // Asking the other object lets a subclass that overrides canEqual refuse equality, which
        // keeps equals symmetric in both directions.
        if (!other.canEqual(this)) return false;
        final Object this$entity = this.getEntity();
        final Object other$entity = other.getEntity();
        if (this$entity == null ? other$entity != null : !this$entity.equals(other$entity)) return false;
        // Compares by content, so two distinct arrays holding the same strings match. Two null
        // arrays match, but null and an empty array do not.
        if (!java.util.Arrays.deepEquals(this.getRelateFields(), other.getRelateFields())) return false;
        if (!java.util.Arrays.deepEquals(this.getRelateFieldsType(), other.getRelateFieldsType())) return false;
        final Object this$conditionEntry = this.getConditionEntry();
        final Object other$conditionEntry = other.getConditionEntry();
        if (this$conditionEntry == null ? other$conditionEntry != null : !this$conditionEntry.equals(other$conditionEntry))
            return false;
        final Object this$extraCondition = this.getExtraCondition();
        final Object other$extraCondition = other.getExtraCondition();
        if (this$extraCondition == null ? other$extraCondition != null : !this$extraCondition.equals(other$extraCondition))
            return false;
        final Object this$showName = this.getShowName();
        final Object other$showName = other.getShowName();
        if (this$showName == null ? other$showName != null : !this$showName.equals(other$showName)) return false;
        if (this.getCount() != other.getCount()) return false;
        return true;
    }

    /**
     * Hook used by equals. A subclass that adds fields should override it so it cannot equal a
     * plain RelateMenuItem.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof RelateMenuItem;
    }

    /**
     * Folds fields in the same order as equals: result = result*59 + field hash, and a null object
     * field adds 43. Example: a null entity gives 1*59+43 = 102, then a null relateFields gives
     * 102*59+0 = 6018. Int overflow wraps silently.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $entity = this.getEntity();
        result = result * PRIME + ($entity == null ? 43 : $entity.hashCode());
        // deepHashCode returns 0 for a null array, so null arrays add nothing beyond the
        // multiplication.
        result = result * PRIME + java.util.Arrays.deepHashCode(this.getRelateFields());
        result = result * PRIME + java.util.Arrays.deepHashCode(this.getRelateFieldsType());
        final Object $conditionEntry = this.getConditionEntry();
        result = result * PRIME + ($conditionEntry == null ? 43 : $conditionEntry.hashCode());
        final Object $extraCondition = this.getExtraCondition();
        result = result * PRIME + ($extraCondition == null ? 43 : $extraCondition.hashCode());
        final Object $showName = this.getShowName();
        result = result * PRIME + ($showName == null ? 43 : $showName.hashCode());
        result = result * PRIME + this.getCount();
        return result;
    }

    @Override
    public String toString() {
        // deepToString prints the array contents instead of their identity hashes. Null arrays
        // print as "null".
        return "RelateMenuItem(entity=" + this.getEntity() + ", relateFields=" + java.util.Arrays.deepToString(this.getRelateFields()) + ", relateFieldsType=" + java.util.Arrays.deepToString(this.getRelateFieldsType()) + ", conditionEntry=" + this.getConditionEntry() + ", extraCondition=" + this.getExtraCondition() + ", showName=" + this.getShowName() + ", count=" + this.getCount() + ")";
    }
}
