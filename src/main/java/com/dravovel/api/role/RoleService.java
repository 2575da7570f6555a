/*
 * Manages roles and their permission grants: it lists and edits Role records, builds a per-entity
 * view of a role's permissions, and replaces a role's stored grants. Permission contents are read
 * through RolePermissionCache, so savePermissions rewrites the role_permission rows and then
 * reloads that cache for the role. The two fixed role IDs, ADMIN_ROLE and SYSTEM_ROLE, are left
 * out of the list and are never changed by savePermissions.
 */
package com.dravovel.api.role;

import com.alibaba.fastjson.JSON;
import com.dravovel.core.LinkerDB;
import com.dravovel.dto.EntityPermissionItemDTO;
import com.dravovel.dto.PermissionItemDTO;
import com.dravovel.dto.RoleDTO;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.permission.PermissionContent;
import com.dravovel.program.cache.RolePermissionCache;
import com.dravovel.program.permission.PermissionItemManage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class RoleService {

    @Resource
    private LinkerDB linkerDB;

    /**
     * Fixed role IDs; list and savePermissions compare against them by numeric value.
     */
    public static final ID ADMIN_ROLE = ID.id(10050000000000000L);

    public static final ID SYSTEM_ROLE = ID.id(10050000000000001L);

    @Resource
    PermissionItemManage permissionItemManage;

    @Resource
    RolePermissionCache rolePermissionCache;

    public List<RoleDTO> list() {
        // Both fixed roles are excluded in the query itself by concatenating their numeric values
        // into the condition.
        List<Record> records = linkerDB.queryNoPermission("select * from Role where roleId <> " + ADMIN_ROLE.getValue() + " and roleId <> " + SYSTEM_ROLE.getValue()).records();
        List<RoleDTO> roleDTOS = new ArrayList<>();
        for (Record r : records) {
            RoleDTO roleDTO = new RoleDTO();
            roleDTO.setRoleId(r.id().getValue());
            roleDTO.setDesc(r.getString("description"));
            roleDTO.setRoleName(r.getString("roleName"));
            roleDTOS.add(roleDTO);
        }
        return roleDTOS;
    }

    public Map<String, Object> rolePermissions(ID roleId) {
        Map<String, Object> data = new HashMap<>();

        List<EntityPermissionItemDTO> entityPermissionItemDTOS = new ArrayList<>();

        // Only entities that are customizable and not system entities appear in the result; for
        // each one, every permission item from PermissionItemManage is paired with the role's
        // content as read from the cache.
        for (Entity entity : MetadataHelper.getEntities()) {
            if (entity.isCustomizable() && !entity.isSystem()) {
                EntityPermissionItemDTO entityPermissionItemDTO = new EntityPermissionItemDTO();
                entityPermissionItemDTO.setEntityCode(entity.getEntityCode());
                entityPermissionItemDTO.setEntityName(entity.getName());
                entityPermissionItemDTO.setEntityLabel(entity.getLabel());
                List<PermissionItemDTO> permissions = new ArrayList<>();
                permissionItemManage.permissionItems(entity).forEach(permissionItem -> {
                    PermissionItemDTO permissionItemDTO = new PermissionItemDTO();
                    permissionItemDTO.setItem(permissionItem);
                    permissionItemDTO.setContent(rolePermissionCache.getPermissionContent(roleId, permissionItem));
                    permissions.add(permissionItemDTO);
                });
                entityPermissionItemDTO.setPermissions(permissions);
                entityPermissionItemDTOS.add(entityPermissionItemDTO);
            }
        }

        data.put("entityPermissions", entityPermissionItemDTOS);

        return data;
    }

    @Transactional
    public void savePermissions(ID roleId, Map<String, PermissionContent> permissions) {
        // The check compares by getValue rather than ID equality, and a request for either fixed
        // role returns silently without touching rows or cache.
        if (Objects.equals(roleId.getValue(), ADMIN_ROLE.getValue()) || Objects.equals(roleId.getValue(), SYSTEM_ROLE.getValue())) {
            return;
        }
        // All existing rows for the role are deleted first, so the map replaces the whole grant
        // set, and an empty map leaves the role with no stored permissions; the delete and the
        // inserts run in the same transaction.
        linkerDB.nativeExecuteUpdate("delete from role_permission where ROLE_ID = ?", roleId.getValue());
        for (Map.Entry<String, PermissionContent> entry : permissions.entrySet()) {
            PermissionContent permissionContent = entry.getValue();
            Record record = new Record("RolePermission");
            record.setId("roleId", roleId);
            record.setString("permissionCode", entry.getKey());
            record.setInt("depth", permissionContent.getDepth());
            // The map key becomes the permissionCode, and extras are stored as a JSON string, or
            // as null when absent.
            record.setString("extras", permissionContent.getExtras() == null ? null : JSON.toJSONString(permissionContent.getExtras()));
            linkerDB.insert(record);
        }
        // The reload comes after the inserts so that later cache reads reflect the new rows.
        rolePermissionCache.load(roleId, true);
    }

    public void saveRole(RoleDTO roleDTO) {
        Record record = new Record("Role");
        // With a roleId, the existing record is loaded and its name and description are
        // overwritten; without one, a new Role record is created.
        if (roleDTO.getRoleId() != null) {
            record = linkerDB.find(ID.id(roleDTO.getRoleId()), false);
        }
        record.setString("roleName", roleDTO.getRoleName());
        record.setString("description", roleDTO.getDesc());
        linkerDB.save(record);
    }

    public void deleteRole(Long roleId) {
        linkerDB.delete(ID.id(roleId));
    }
}
