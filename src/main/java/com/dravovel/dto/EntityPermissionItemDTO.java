/*
 * Groups a list of PermissionItemDTO entries under one entity, identified by its numeric code,
 * internal name and display name. It is a plain mutable bean with no logic beyond its accessors.
 * Its equals, hashCode and toString cover all four fields. The permission list is compared by
 * order, so the same items in a different order are not equal.
 */
package com.dravovel.dto;

import java.util.List;

public class EntityPermissionItemDTO {
    //实体code
    int entityCode;
    //实体名称
    String entityName;
    //实体显示名称
    String entityLabel;
    //权限列表
    List<PermissionItemDTO> permissions;

    public int getEntityCode() {
        return this.entityCode;
    }

    public String getEntityName() {
        return this.entityName;
    }

    public String getEntityLabel() {
        return this.entityLabel;
    }

    public List<PermissionItemDTO> getPermissions() {
        return this.permissions;
    }

    public void setEntityCode(final int entityCode) {
        this.entityCode = entityCode;
    }

    public void setEntityName(final String entityName) {
        this.entityName = entityName;
    }

    public void setEntityLabel(final String entityLabel) {
        this.entityLabel = entityLabel;
    }

    public void setPermissions(final List<PermissionItemDTO> permissions) {
        this.permissions = permissions;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof EntityPermissionItemDTO)) return false;
        final EntityPermissionItemDTO other = (EntityPermissionItemDTO) o;
        // Lets a subclass that overrides canEqual refuse equality with this base type, keeping
        // equals symmetric.
        if (!other.canEqual(this)) return false;
        if (this.getEntityCode() != other.getEntityCode()) return false;
        final Object this$entityName = this.getEntityName();
        final Object other$entityName = other.getEntityName();
        if (this$entityName == null ? other$entityName != null : !this$entityName.equals(other$entityName))
            return false;
        final Object this$entityLabel = this.getEntityLabel();
        final Object other$entityLabel = other.getEntityLabel();
        if (this$entityLabel == null ? other$entityLabel != null : !this$entityLabel.equals(other$entityLabel))
            return false;
        final Object this$permissions = this.getPermissions();
        final Object other$permissions = other.getPermissions();
        // List.equals compares the PermissionItemDTO elements pairwise in order, so it relies on
        // that class's own equals.
        if (this$permissions == null ? other$permissions != null : !this$permissions.equals(other$permissions))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof EntityPermissionItemDTO;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result*59 plus its value, with null counting as 43. For
        // example, entityCode 5 with all other fields null gives 64, then 3819, then 225364, then
        // 13296519.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getEntityCode();
        final Object $entityName = this.getEntityName();
        result = result * PRIME + ($entityName == null ? 43 : $entityName.hashCode());
        final Object $entityLabel = this.getEntityLabel();
        result = result * PRIME + ($entityLabel == null ? 43 : $entityLabel.hashCode());
        final Object $permissions = this.getPermissions();
        result = result * PRIME + ($permissions == null ? 43 : $permissions.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The permission list prints through each item's own toString.
        return "EntityPermissionItemDTO(entityCode=" + this.getEntityCode() + ", entityName=" + this.getEntityName() + ", entityLabel=" + this.getEntityLabel() + ", permissions=" + this.getPermissions() + ")";
    }
}
