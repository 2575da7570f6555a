/*
 * PermissionItem holding a permission code and its display label; the Lombok getters supply the
 * code that permission lookups use.
 */
package com.dravovel.pojo.permission;

import com.dravovel.permission.PermissionItem;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 权限项
 */
@Data
@AllArgsConstructor
public class RBACPermissionItem implements PermissionItem {
    String code;

    String label;
}
