/*
 * Carries one approval process as an id and a name and is offered as a choice inside
 * ApprovalOperationInfo. Two instances are equal when both fields match, with null treated as a
 * value, which lets lists of them compare by content.
 */
package com.dravovel.pojo.approval;

import java.beans.ConstructorProperties;

public class ApprovalProcess {
    /**
     * Both fields can be null, because neither the constructor nor the setters check their
     * arguments.
     */
    Long approvalProcessId;
    String approvalProcessName;

    public Long getApprovalProcessId() {
        return this.approvalProcessId;
    }

    public String getApprovalProcessName() {
        return this.approvalProcessName;
    }

    public void setApprovalProcessId(final Long approvalProcessId) {
        this.approvalProcessId = approvalProcessId;
    }

    public void setApprovalProcessName(final String approvalProcessName) {
        this.approvalProcessName = approvalProcessName;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ApprovalProcess)) return false;
        final ApprovalProcess other = (ApprovalProcess) o;
        // The reverse canEqual check keeps equality symmetric if a subclass narrows canEqual.
        if (!other.canEqual(this)) return false;
        final Object this$approvalProcessId = this.getApprovalProcessId();
        final Object other$approvalProcessId = other.getApprovalProcessId();
        if (this$approvalProcessId == null ? other$approvalProcessId != null : !this$approvalProcessId.equals(other$approvalProcessId))
            return false;
        final Object this$approvalProcessName = this.getApprovalProcessName();
        final Object other$approvalProcessName = other.getApprovalProcessName();
        if (this$approvalProcessName == null ? other$approvalProcessName != null : !this$approvalProcessName.equals(other$approvalProcessName))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ApprovalProcess;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $approvalProcessId = this.getApprovalProcessId();
        // A null field adds 43. With both fields null the result is 1*59+43=102, then
        // 102*59+43=6061, and int overflow on long names simply wraps.
        result = result * PRIME + ($approvalProcessId == null ? 43 : $approvalProcessId.hashCode());
        final Object $approvalProcessName = this.getApprovalProcessName();
        result = result * PRIME + ($approvalProcessName == null ? 43 : $approvalProcessName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ApprovalProcess(approvalProcessId=" + this.getApprovalProcessId() + ", approvalProcessName=" + this.getApprovalProcessName() + ")";
    }

    @ConstructorProperties({"approvalProcessId", "approvalProcessName"})
    public ApprovalProcess(final Long approvalProcessId, final String approvalProcessName) {
        this.approvalProcessId = approvalProcessId;
        this.approvalProcessName = approvalProcessName;
    }
}
