/*
 * Pairs one permission item with the data-permission content a role holds for it.
 */
package com.dravovel.dto;

import com.dravovel.permission.PermissionItem;
import com.dravovel.pojo.permission.PermissionContent;

import lombok.Data;

/**
 * 角色的权限项及其数据权限
 */
@Data
public class PermissionItemDTO {

    PermissionItem item;

    PermissionContent content;

}
