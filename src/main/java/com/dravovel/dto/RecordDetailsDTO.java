/*
 * Groups a record with its entity information, its layout and the latest approval history into one
 * object. Nothing here builds or loads these parts; callers fill each one through its setter, so
 * any of them can be null. Equality, hashing and toString cover all four fields.
 */
package com.dravovel.dto;

import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.layout.Layout;

/**
 * The fields are package-private, so code in the same package can change them without going
 * through the setters.
 */
public class RecordDetailsDTO {
    Record record;
    EntityInfoDTO entityInfo;
    Layout layout;
    /**
     * Holds one approval history entry, the last one, not a list of entries.
     */
    ApprovalHistoryDTO lastApprovalHistory;

    public Record getRecord() {
        return this.record;
    }

    public EntityInfoDTO getEntityInfo() {
        return this.entityInfo;
    }

    public Layout getLayout() {
        return this.layout;
    }

    public ApprovalHistoryDTO getLastApprovalHistory() {
        return this.lastApprovalHistory;
    }

    public void setRecord(final Record record) {
        this.record = record;
    }

    public void setEntityInfo(final EntityInfoDTO entityInfo) {
        this.entityInfo = entityInfo;
    }

    public void setLayout(final Layout layout) {
        this.layout = layout;
    }

    public void setLastApprovalHistory(final ApprovalHistoryDTO lastApprovalHistory) {
        this.lastApprovalHistory = lastApprovalHistory;
    }

    /**
     * Two instances are equal when all four parts are equal by their own equals or are both null.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof RecordDetailsDTO)) return false;
        final RecordDetailsDTO other = (RecordDetailsDTO) o;
        // Checking canEqual on the other object keeps equality symmetric if a subclass narrows
        // canEqual.
        if (!other.canEqual(this)) return false;
        final Object this$record = this.getRecord();
        final Object other$record = other.getRecord();
        if (this$record == null ? other$record != null : !this$record.equals(other$record)) return false;
        final Object this$entityInfo = this.getEntityInfo();
        final Object other$entityInfo = other.getEntityInfo();
        if (this$entityInfo == null ? other$entityInfo != null : !this$entityInfo.equals(other$entityInfo))
            return false;
        final Object this$layout = this.getLayout();
        final Object other$layout = other.getLayout();
        if (this$layout == null ? other$layout != null : !this$layout.equals(other$layout)) return false;
        final Object this$lastApprovalHistory = this.getLastApprovalHistory();
        final Object other$lastApprovalHistory = other.getLastApprovalHistory();
        if (this$lastApprovalHistory == null ? other$lastApprovalHistory != null : !this$lastApprovalHistory.equals(other$lastApprovalHistory))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof RecordDetailsDTO;
    }

    @Override
    public int hashCode() {
        // Combines the four parts with multiplier 59, each null adding 43; an object with every
        // part null hashes to ((((1*59+43)*59+43)*59+43)*59+43).
        final int PRIME = 59;
        int result = 1;
        final Object $record = this.getRecord();
        result = result * PRIME + ($record == null ? 43 : $record.hashCode());
        final Object $entityInfo = this.getEntityInfo();
        result = result * PRIME + ($entityInfo == null ? 43 : $entityInfo.hashCode());
        final Object $layout = this.getLayout();
        result = result * PRIME + ($layout == null ? 43 : $layout.hashCode());
        final Object $lastApprovalHistory = this.getLastApprovalHistory();
        result = result * PRIME + ($lastApprovalHistory == null ? 43 : $lastApprovalHistory.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Each part is printed through its own toString, so the output depends on how those
        // classes render themselves.
        return "RecordDetailsDTO(record=" + this.getRecord() + ", entityInfo=" + this.getEntityInfo() + ", layout=" + this.getLayout() + ", lastApprovalHistory=" + this.getLastApprovalHistory() + ")";
    }
}
