/*
 * Holds the approval actions open to a caller as one value: whether submitting is allowed and
 * through which processes, whether approving is allowed, the current step, the steps that may
 * follow it, and the current state. It nests ApprovalProcess and ApprovalProcessStep objects in
 * lists and single fields, so its equality, hash and text form reach down into those classes' own
 * equals, hashCode and toString. It has only the implicit no-argument constructor, so every field
 * starts unset and is filled through setters.
 */
package com.dravovel.pojo.approval;

import com.dravovel.enums.ApprovalState;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * The Swagger annotations only supply labels for generated API documentation and do not change how
 * the object behaves at runtime.
 */
@ApiModel("审批操作信息")
public class ApprovalOperationInfo {
    /**
     * The fields have no access modifier, so any class in this package can read or write them
     * directly and skip the setters; the booleans default to false and the references to null.
     */
    @ApiModelProperty("是否允许提交")
    boolean allowSubmit;
    @ApiModelProperty("允许提交的审批流程")
    List<ApprovalProcess> approvalProcesses;
    @ApiModelProperty("是否允许审批")
    boolean allowApprove;
    @ApiModelProperty("当前步骤的下一步骤信息")
    List<ApprovalProcessStep> nextApprovalProcessSteps;
    @ApiModelProperty("当前步骤")
    ApprovalProcessStep currentApprovalProcessStep;
    @ApiModelProperty("当前审批状态")
    ApprovalState approvalState;

    public boolean isAllowSubmit() {
        return this.allowSubmit;
    }

    public List<ApprovalProcess> getApprovalProcesses() {
        return this.approvalProcesses;
    }

    public boolean isAllowApprove() {
        return this.allowApprove;
    }

    public List<ApprovalProcessStep> getNextApprovalProcessSteps() {
        return this.nextApprovalProcessSteps;
    }

    public ApprovalProcessStep getCurrentApprovalProcessStep() {
        return this.currentApprovalProcessStep;
    }

    public ApprovalState getApprovalState() {
        return this.approvalState;
    }

    public void setAllowSubmit(final boolean allowSubmit) {
        this.allowSubmit = allowSubmit;
    }

    /**
     * The list is stored by reference without copying, so later changes the caller makes to it
     * show up here and in equals and hashCode.
     */
    public void setApprovalProcesses(final List<ApprovalProcess> approvalProcesses) {
        this.approvalProcesses = approvalProcesses;
    }

    public void setAllowApprove(final boolean allowApprove) {
        this.allowApprove = allowApprove;
    }

    public void setNextApprovalProcessSteps(final List<ApprovalProcessStep> nextApprovalProcessSteps) {
        this.nextApprovalProcessSteps = nextApprovalProcessSteps;
    }

    public void setCurrentApprovalProcessStep(final ApprovalProcessStep currentApprovalProcessStep) {
        this.currentApprovalProcessStep = currentApprovalProcessStep;
    }

    public void setApprovalState(final ApprovalState approvalState) {
        this.approvalState = approvalState;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ApprovalOperationInfo)) return false;
        final ApprovalOperationInfo other = (ApprovalOperationInfo) o;
        // Asking the other object whether it accepts this one keeps equality symmetric if a
        // subclass overrides canEqual to reject its parent type.
        if (!other.canEqual(this)) return false;
        if (this.isAllowSubmit() != other.isAllowSubmit()) return false;
        final Object this$approvalProcesses = this.getApprovalProcesses();
        final Object other$approvalProcesses = other.getApprovalProcesses();
        // Two nulls count as equal. Otherwise List.equals compares element by element in order,
        // using ApprovalProcess.equals, so the same processes in a different order are unequal.
        if (this$approvalProcesses == null ? other$approvalProcesses != null : !this$approvalProcesses.equals(other$approvalProcesses))
            return false;
        if (this.isAllowApprove() != other.isAllowApprove()) return false;
        final Object this$nextApprovalProcessSteps = this.getNextApprovalProcessSteps();
        final Object other$nextApprovalProcessSteps = other.getNextApprovalProcessSteps();
        if (this$nextApprovalProcessSteps == null ? other$nextApprovalProcessSteps != null : !this$nextApprovalProcessSteps.equals(other$nextApprovalProcessSteps))
            return false;
        final Object this$currentApprovalProcessStep = this.getCurrentApprovalProcessStep();
        final Object other$currentApprovalProcessStep = other.getCurrentApprovalProcessStep();
        if (this$currentApprovalProcessStep == null ? other$currentApprovalProcessStep != null : !this$currentApprovalProcessStep.equals(other$currentApprovalProcessStep))
            return false;
        final Object this$approvalState = this.getApprovalState();
        final Object other$approvalState = other.getApprovalState();
        if (this$approvalState == null ? other$approvalState != null : !this$approvalState.equals(other$approvalState))
            return false;
        return true;
    }

    /**
     * A subclass that adds fields overrides this to return false for plain instances, so they
     * never compare equal to it.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ApprovalOperationInfo;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // The booleans add 79 for true and 97 for false, and a null reference adds 43. For
        // example, a fresh object with false, null, false, null, null, null starts as 1*59+97=156,
        // then 156*59+43=9247.
        result = result * PRIME + (this.isAllowSubmit() ? 79 : 97);
        final Object $approvalProcesses = this.getApprovalProcesses();
        result = result * PRIME + ($approvalProcesses == null ? 43 : $approvalProcesses.hashCode());
        result = result * PRIME + (this.isAllowApprove() ? 79 : 97);
        final Object $nextApprovalProcessSteps = this.getNextApprovalProcessSteps();
        result = result * PRIME + ($nextApprovalProcessSteps == null ? 43 : $nextApprovalProcessSteps.hashCode());
        final Object $currentApprovalProcessStep = this.getCurrentApprovalProcessStep();
        result = result * PRIME + ($currentApprovalProcessStep == null ? 43 : $currentApprovalProcessStep.hashCode());
        final Object $approvalState = this.getApprovalState();
        // ApprovalState is an enum, and enum hash codes are identity based, so this hash can
        // differ between JVM runs and should not be stored.
        result = result * PRIME + ($approvalState == null ? 43 : $approvalState.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Nested lists and steps print through their own toString, so the output includes every
        // process and step field.
        return "ApprovalOperationInfo(allowSubmit=" + this.isAllowSubmit() + ", approvalProcesses=" + this.getApprovalProcesses() + ", allowApprove=" + this.isAllowApprove() + ", nextApprovalProcessSteps=" + this.getNextApprovalProcessSteps() + ", currentApprovalProcessStep=" + this.getCurrentApprovalProcessStep() + ", approvalState=" + this.getApprovalState() + ")";
    }
}
