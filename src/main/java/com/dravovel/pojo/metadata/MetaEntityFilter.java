/*
 * Holds the filter parameters for selecting metadata entities, exposed as a Swagger API model: a
 * customizable flag that starts true, a nullable approval flag and an entity string. Plain getters
 * and setters carry the values. equals, hashCode and toString are built over all three fields, so
 * two filters compare by value.
 */
package com.dravovel.pojo.metadata;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "实体过滤参数")
public class MetaEntityFilter {
    /**
     * Starts true, so a filter built without calling setCustomizable is unequal to one set to
     * false.
     */
    @ApiModelProperty(value = "可自定义的")
    boolean customizable = true;
    /**
     * Boxed so that null can mean "not set", separate from false; equals and hashCode treat null
     * as a value of its own.
     */
    @ApiModelProperty(value = "启用审批")
    Boolean enableApproval;
    @ApiModelProperty(value = "指定实体")
    String applyEntities;

    public boolean isCustomizable() {
        return customizable;
    }

    public Boolean getEnableApproval() {
        return enableApproval;
    }

    public String getApplyEntities() {
        return applyEntities;
    }

    public void setCustomizable(boolean customizable) {
        this.customizable = customizable;
    }

    public void setEnableApproval(Boolean enableApproval) {
        this.enableApproval = enableApproval;
    }

    public void setApplyEntities(String applyEntities) {
        this.applyEntities = applyEntities;
    }


    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MetaEntityFilter)) return false;
        final MetaEntityFilter other = (MetaEntityFilter) o;
        // Checking the other object's canEqual as well keeps equals symmetric if a subclass
        // overrides canEqual to reject plain instances.
        if (!other.canEqual(this)) return false;
        if (this.isCustomizable() != other.isCustomizable()) return false;
        final Object this$enableApproval = this.getEnableApproval();
        final Object other$enableApproval = other.getEnableApproval();
        if (this$enableApproval == null ? other$enableApproval != null : !this$enableApproval.equals(other$enableApproval))
            return false;
        final Object this$applyEntities = this.getApplyEntities();
        final Object other$applyEntities = other.getApplyEntities();
        if (this$applyEntities == null ? other$applyEntities != null : !this$applyEntities.equals(other$applyEntities))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MetaEntityFilter;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Booleans add 79 or 97 and nulls add 43. For a default filter (true, null, null) the
        // result runs 59+79=138, then 138*59+43=8185, then 8185*59+43=482958.
        result = result * PRIME + (this.isCustomizable() ? 79 : 97);
        final Object $enableApproval = this.getEnableApproval();
        result = result * PRIME + ($enableApproval == null ? 43 : $enableApproval.hashCode());
        final Object $applyEntities = this.getApplyEntities();
        result = result * PRIME + ($applyEntities == null ? 43 : $applyEntities.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "MetaEntityFilter(customizable=" + this.isCustomizable() + ", enableApproval=" + this.getEnableApproval() + ", applyEntities=" + this.getApplyEntities() + ")";
    }
}
