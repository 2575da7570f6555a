/* Replaces the Linker core library (the maker's data framework, not served by any registry): a working stand-in written from its callers in this program. */
package com.dravovel.permission;

import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.persistence.manage.Record;

/**
 * 权限管理：查询过滤与增删改检查
 */
public interface PermissionManage {

    /**
     * 查询时附加的过滤条件（实体查询语言），null 表示不过滤
     */
    String queryFilter(Entity entity);

    boolean canInsert(Record record);

    boolean canUpdate(ID record);

    boolean canDelete(ID record);

    boolean hasPermission(PermissionItem permissionItem);

    boolean hasPermission(PermissionItem permissionItem, ID record);
}
