/*
 * Decides whether the current user may create, update, delete or read records of an entity by
 * checking the cached permission content of each of the user's roles, where one granting role is
 * enough. Create checks and plain item checks only test that a role's depth is above zero. Record
 * checks turn the role's scope into a SQL condition and query whether the record's id matches it.
 * queryFilter ORs the same per-role conditions into one clause for reading lists.
 */
package com.dravovel.program.permission;

import com.dravovel.api.dept.DeptService;
import com.dravovel.core.LinkerDB;
import com.dravovel.dto.DeptNodeDTO;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.permission.PermissionItem;
import com.dravovel.permission.PermissionManage;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.condition.ConditionEntry;
import com.dravovel.pojo.permission.PermissionContent;
import com.dravovel.program.cache.RolePermissionCache;
import com.dravovel.program.cache.UserCache;
import com.dravovel.program.service.condition.ConditionService;
import com.dravovel.system.Beans;
import com.dravovel.system.UserContext;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 基于 角色级别的 访问控制 实现  (role based access control)
 * <p>
 *
 */
@Component
public class RBACPermissionManage implements PermissionManage {

    @Resource
    RolePermissionCache rolePermissionCache;

    @Resource
    ConditionService conditionService;


    /**
     * Only customizable entities are checked, and only the create item's depth matters, so no
     * record-level SQL runs here.
     */
    public boolean canInsert(Record record) {
        Entity entity = record.getEntity();
        if (!entity.isCustomizable()) {
            //非自定义实体都是内置实体，无需校验权限
            return true;
        }

        PermissionItem CREATE = Beans.get(PermissionItemManage.class).permissionItemCreate(entity);
        // Roles are those of the user bound to the current thread's UserContext; with no roles the
        // loop is skipped and creation is refused.
        for (ID roleId : userCache().getRoles(UserContext.getUser())) {
            PermissionContent permissionContent = rolePermissionCache.getPermissionContent(roleId, CREATE);
            if (null != permissionContent &&
                    permissionContent.getDepth() > 0) {
                //任一角色拥有创建权限即允许新建
                return true;
            }
        }

        return false;
    }

    /**
     * 判断是否有删除指定记录的权限
     *
     * @param record
     * @return
     */
    public boolean canDelete(ID record) {
        // The entity is resolved from the id's code, which must name a known entity or
        // checkAndGetEntity fails before any permission is read.
        Entity entity = MetadataHelper.checkAndGetEntity(record.getCode());
        return hasPermission(permissionItemManage().permissionItemDelete(entity), record);
    }

    @Override
    public boolean canUpdate(ID record) {
        Entity entity = MetadataHelper.checkAndGetEntity(record.getCode());
        return hasPermission(permissionItemManage().permissionItemUpdate(entity), record);
    }

    /**
     * Answers only whether some role holds the item at a depth above zero, without looking at any
     * record.
     */
    @Override
    public boolean hasPermission(PermissionItem permissionItem) {
        for (ID roleId : userCache().getRoles(UserContext.getUser())) {
            if (hasPermission(roleId, permissionItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first role whose scope query finds the record.
     */
    @Override
    public boolean hasPermission(PermissionItem permissionItem, ID record) {
        for (ID roleId : userCache().getRoles(UserContext.getUser())) {
            if (hasPermission(roleId, permissionItem, record)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPermission(ID roleId, PermissionItem permissionItem) {
        PermissionContent permissionContent = rolePermissionCache.getPermissionContent(roleId, permissionItem);
        return null != permissionContent && permissionContent.getDepth() > 0;
    }

    /**
     * Costs one database query per call unless the entity has permissions disabled.
     */
    public boolean hasPermission(ID roleId, PermissionItem permissionItem, ID record) {
        final LinkerDB linkerDB = linkerDB();
        Entity entity = MetadataHelper.checkAndGetEntity(record.getCode());
        if (!entity.isEnablePermissions()) {
            //没有权限控制，认为有这个权限
            return true;
        }

        String primaryFieldName = entity.getIdField().getName();
        PermissionContent permissionContent = rolePermissionCache.getPermissionContent(roleId, permissionItem);
        String permissionFilter = permissionFilter(entity, permissionContent);

        // For example, with id field id, entity Account and depth 1 for user 7: SELECT id from
        // Account WHERE id = ? AND ownUser = 7, which returns a row only if the record lies in the
        // role's scope.
        String sql = String.format("SELECT %s from %s WHERE %s = ? AND %s", primaryFieldName, entity.getName(), primaryFieldName, permissionFilter);

        List<Object[]> list = linkerDB.query(sql, new Object[]{record}).arrays();
        return !list.isEmpty();
    }

    public String queryFilter(Entity entity) {
        if (!entity.isEnablePermissions()) {
            return null;
        }

        // Starting from the always-false 1=2 makes a user with no roles see nothing, and each
        // role's filter is ORed on. With roles at depth 1 and 0 for user 7 this gives "( 1=2  OR
        // (ownUser = 7 ) OR (1=2))".
        final StringBuilder queryFilter = new StringBuilder("( 1=2 ");
        PermissionItem READ = permissionItemManage().permissionItemRead(entity);

        for (ID roleId : userCache().getRoles(UserContext.getUser())) {
            PermissionContent permissionContent = rolePermissionCache.getPermissionContent(roleId, READ);
            String permissionFilter = permissionFilter(entity, permissionContent);

            queryFilter.append(" OR (").append(permissionFilter).append(")");

        }
        queryFilter.append(")");
        return queryFilter.toString();
    }

    /**
     * Builds the SQL condition for one role's scope. Extras take priority over depth, so a custom
     * condition is used even when depth is 0. Otherwise 0 means nothing, 1 the user's own records,
     * 2 the user's department, 3 the department and its sub-departments, and any other depth
     * everything.
     */
    public String permissionFilter(Entity entity, PermissionContent permissionContent) {

        ID userId = UserContext.getUser();
        ID deptId = userCache().getDept(userId);

        final int depth = permissionContent.getDepth();
        ConditionEntry extras = permissionContent.getExtras();

        if (null != extras) {
            return conditionService.parse(entity.getName(), extras);
        }

        if (depth == 0) {
            return "1=2";

        } else if (depth == 1) {
            return String.format("ownUser = %d ", userId.getValue());

        } else if (depth == 2) {
            return String.format("ownDept = %d ", deptId.getValue());

        } else if (depth == 3) {
            //本部门及子部门
            final StringBuilder deptFilter = new StringBuilder("( ownDept='" + deptId.getValue() + "' ");
            // Sub-departments come from the department service tree under the user's department.
            List<DeptNodeDTO> nodeDTOS = Beans.get(DeptService.class).tree(deptId, false);
            appendDeptFilter(deptFilter, nodeDTOS);
            deptFilter.append(")");
            return deptFilter.toString();
        }

        return "1=1";
    }

    /**
     * Walks the tree depth-first and appends an OR for each node and its descendants. For
     * department 5 with child 6, which has child 8, this gives "( ownDept='5'  OR ownDept='6' OR
     * ownDept='8')". A null child list ends that branch.
     */
    private void appendDeptFilter(StringBuilder deptFilter, List<DeptNodeDTO> nodeDTOS) {
        if (nodeDTOS != null) {
            nodeDTOS.forEach(node -> {
                deptFilter.append(" OR ").append("ownDept").append("='").append(node.getDeptId()).append("'");
                appendDeptFilter(deptFilter, node.getChildren());
            });
        }
    }

    /**
     * Looked up from the bean registry on every call instead of being injected like the cache
     * fields.
     */
    private UserCache userCache() {
        return Beans.get(UserCache.class);
    }

    private LinkerDB linkerDB() {
        return Beans.get(LinkerDB.class);
    }

    private PermissionItemManage permissionItemManage() {
        return Beans.get(PermissionItemManage.class);
    }


}
