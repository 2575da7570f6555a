/*
 * Describes one step of an approval process: its id, its name, whether approvers may be chosen,
 * and an approver list kept as a fastjson JSONArray. ApprovalOperationInfo holds these as the
 * current step and as the candidate next steps. Equality and hashing cover all four fields,
 * including the contents of the JSONArray.
 */
package com.dravovel.pojo.approval;

import com.alibaba.fastjson.JSONArray;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.beans.ConstructorProperties;

@ApiModel("审批流程步骤")
public class ApprovalProcessStep {
    @ApiModelProperty("审批流程步骤id")
    Long approvalProcessStepId;
    @ApiModelProperty("审批流程步骤名称")
    String approvalProcessStepName;
    /**
     * A boolean primitive, so it is never null and compares with != in equals.
     */
    @ApiModelProperty("是否允许选择审批人")
    boolean allowSelectionApprover;
    /**
     * A raw fastjson JSONArray, so its elements are untyped JSON values and their shape is not
     * enforced by this class. It is held by reference, so edits to the array change this step's
     * equality and hash.
     */
    @ApiModelProperty("审批人")
    JSONArray approver;


    public Long getApprovalProcessStepId() {
        return this.approvalProcessStepId;
    }

    public String getApprovalProcessStepName() {
        return this.approvalProcessStepName;
    }

    public boolean isAllowSelectionApprover() {
        return this.allowSelectionApprover;
    }

    public JSONArray getApprover() {
        return this.approver;
    }

    public void setApprovalProcessStepId(final Long approvalProcessStepId) {
        this.approvalProcessStepId = approvalProcessStepId;
    }

    public void setApprovalProcessStepName(final String approvalProcessStepName) {
        this.approvalProcessStepName = approvalProcessStepName;
    }

    public void setAllowSelectionApprover(final boolean allowSelectionApprover) {
        this.allowSelectionApprover = allowSelectionApprover;
    }

    public void setApprover(final JSONArray approver) {
        this.approver = approver;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ApprovalProcessStep)) return false;
        final ApprovalProcessStep other = (ApprovalProcessStep) o;
        // Calling canEqual on the other object keeps equality symmetric if a subclass restricts
        // canEqual.
        if (!other.canEqual(this)) return false;
        final Object this$approvalProcessStepId = this.getApprovalProcessStepId();
        final Object other$approvalProcessStepId = other.getApprovalProcessStepId();
        if (this$approvalProcessStepId == null ? other$approvalProcessStepId != null : !this$approvalProcessStepId.equals(other$approvalProcessStepId))
            return false;
        final Object this$approvalProcessStepName = this.getApprovalProcessStepName();
        final Object other$approvalProcessStepName = other.getApprovalProcessStepName();
        if (this$approvalProcessStepName == null ? other$approvalProcessStepName != null : !this$approvalProcessStepName.equals(other$approvalProcessStepName))
            return false;
        if (this.isAllowSelectionApprover() != other.isAllowSelectionApprover()) return false;
        final Object this$approver = this.getApprover();
        final Object other$approver = other.getApprover();
        // The approver arrays are compared with JSONArray's own equals, and a null array equals
        // only another null.
        if (this$approver == null ? other$approver != null : !this$approver.equals(other$approver)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ApprovalProcessStep;
    }

    @Override
    public int hashCode() {
        // With every reference null and the flag false: 1*59+43=102, 102*59+43=6061,
        // 6061*59+97=357696, then 357696*59+43=21104107.
        final int PRIME = 59;
        int result = 1;
        final Object $approvalProcessStepId = this.getApprovalProcessStepId();
        result = result * PRIME + ($approvalProcessStepId == null ? 43 : $approvalProcessStepId.hashCode());
        final Object $approvalProcessStepName = this.getApprovalProcessStepName();
        result = result * PRIME + ($approvalProcessStepName == null ? 43 : $approvalProcessStepName.hashCode());
        // The flag adds 79 for true and 97 for false, matching the convention in the other
        // approval classes.
        result = result * PRIME + (this.isAllowSelectionApprover() ? 79 : 97);
        final Object $approver = this.getApprover();
        // The array's hashCode depends on its current elements, so mutating it after the step is
        // put in a hash-based set or map makes that entry hard to find again.
        result = result * PRIME + ($approver == null ? 43 : $approver.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ApprovalProcessStep(approvalProcessStepId=" + this.getApprovalProcessStepId() + ", approvalProcessStepName=" + this.getApprovalProcessStepName() + ", allowSelectionApprover=" + this.isAllowSelectionApprover() + ", approver=" + this.getApprover() + ")";
    }

    @ConstructorProperties({"approvalProcessStepId", "approvalProcessStepName", "allowSelectionApprover", "approver"})
    public ApprovalProcessStep(final Long approvalProcessStepId, final String approvalProcessStepName,
            final boolean allowSelectionApprover, final JSONArray approver) {
        this.approvalProcessStepId = approvalProcessStepId;
        this.approvalProcessStepName = approvalProcessStepName;
        this.allowSelectionApprover = allowSelectionApprover;
        this.approver = approver;
    }
}
