/*
 * Checks whether the current caller may assign a given record, throwing a PermissionException when
 * not; the permission item is found from the record's entity code and checked through the RBAC
 * permission manager.
 */
package com.dravovel.program.permission;

import com.dravovel.exception.PermissionException;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.permission.PermissionItem;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 权限检测服务
 *
 */
@Component
public class PermissionCheck {

    @Resource
    RBACPermissionManage permissionManage;
    @Resource
    PermissionItemManage permissionItemManage;

    /**
     * 判断是否分配当前记录
     *
     * @param record
     */
    public void assign(ID record) {
        Entity entity = MetadataHelper.checkAndGetEntity(record.getCode());

        // Resolves to the item registered as the entity code followed by 'A'; a code that was
        // never registered throws UnknownPermissionException before any permission check runs.
        PermissionItem ASSIGN = permissionItemManage.permissionItemAssign(entity);

        final boolean permission = permissionManage.hasPermission(ASSIGN, record);
        if (permission == false) {
            throw new PermissionException("ASSIGN-" + record);
        }
    }
}
