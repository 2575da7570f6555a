/*
 * Keeps a static registry of permission items keyed by code and resolves entity operations to
 * them. At startup, init registers the comment item and, for every entity MetadataHelper returns,
 * six items whose codes are the entity code followed by C, U, D, R, A or S; lookups later build
 * the same code and read the map. DependsOn makes Spring create the linkerApplication bean before
 * this one, so init runs after it. Looking up a code that was never registered throws
 * UnknownPermissionException.
 */
package com.dravovel.program.permission;

import com.dravovel.exception.UnknownPermissionException;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.permission.PermissionItem;
import com.dravovel.pojo.permission.RBACPermissionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * 操作项管理
 *
 */
@Component
@DependsOn("linkerApplication")
public class PermissionItemManage {
    private static final Logger log = LoggerFactory.getLogger(PermissionItemManage.class);

    public static final char CREATE = 'C';
    public static final char UPDATE = 'U';
    public static final char READ = 'R';
    public static final char DELETE = 'D';

    public static final char ASSIGN = 'A';
    public static final char SHARE = 'S';

    /**
     * 任意实体评论
     */
    public static final PermissionItem COMMENT = new RBACPermissionItem("1001", "允许评论");

    /**
     * Static, so every instance shares it; put replaces an item registered twice under the same
     * code.
     */
    private static final Map<String, PermissionItem> PERMISSION_ITEM_MAP = new HashMap<>();


    public PermissionItem permissionItem(String permissionCode) {
        final PermissionItem permissionItem = PERMISSION_ITEM_MAP.get(permissionCode);
        if (null == permissionItem) {
            // Unknown codes fail immediately instead of returning null, so callers never receive a
            // null item.
            throw new UnknownPermissionException(permissionCode);
        }
        return permissionItem;
    }

    public List<PermissionItem> permissionItems(Entity entity) {
        List<PermissionItem> permissionItems = new ArrayList<>();
        permissionItems.add(permissionItemCreate(entity));
        permissionItems.add(permissionItemUpdate(entity));
        permissionItems.add(permissionItemRead(entity));
        permissionItems.add(permissionItemDelete(entity));

        // Assign and share are listed only for entities with both ownUser and ownDept fields, even
        // though registration creates those items for every entity.
        if (entity.containField("ownUser") &&
            entity.containField("ownDept")) {
            //包含归属用户和归属部门的才能分配和共享
            permissionItems.add(permissionItemAssign(entity));
            permissionItems.add(permissionItemShare(entity));
        }
        return permissionItems;
    }

    public PermissionItem permissionItem(Entity entity, char operation) {
        // The empty string forces string concatenation; without it the int code and the char would
        // be added numerically. For entity code 120 and UPDATE this gives "120U".
        String permissionCode = entity.getEntityCode() + "" + operation;
        return permissionItem(permissionCode);
    }

    public PermissionItem permissionItemCreate(Entity entity) {
        return permissionItem(entity, CREATE);
    }

    public PermissionItem permissionItemDelete(Entity entity) {
        return permissionItem(entity, DELETE);
    }

    public PermissionItem permissionItemUpdate(Entity entity) {
        return permissionItem(entity, UPDATE);
    }

    public PermissionItem permissionItemRead(Entity entity) {
        return permissionItem(entity, READ);
    }

    public PermissionItem permissionItemAssign(Entity entity) {
        return permissionItem(entity, ASSIGN);
    }

    public PermissionItem permissionItemShare(Entity entity) {
        return permissionItem(entity, SHARE);
    }

    @PostConstruct
    private void init() {
        registerPermissionItem(COMMENT);
        // Registers only the entities MetadataHelper returns at this point; any other entity gets
        // its items only through a separate call to registerEntityPermissionItem.
        MetadataHelper.getEntities().forEach(this::registerEntityPermissionItem);
    }

    public void registerEntityPermissionItem(Entity entity) {
        int code = entity.getEntityCode();
        // These locals shadow the static char constants, which is why the operation letters are
        // qualified with the class name.
        PermissionItem CREATE = new RBACPermissionItem(code + "" + PermissionItemManage.CREATE, "创建" + entity.getLabel());
        PermissionItem UPDATE = new RBACPermissionItem(code + "" + PermissionItemManage.UPDATE, "修改" + entity.getLabel());
        PermissionItem DELETE = new RBACPermissionItem(code + "" + PermissionItemManage.DELETE, "删除" + entity.getLabel());
        PermissionItem READ = new RBACPermissionItem(code + "" + PermissionItemManage.READ, "查询" + entity.getLabel());
        PermissionItem ASSIGN = new RBACPermissionItem(code + "" + PermissionItemManage.ASSIGN, "分配" + entity.getLabel());
        PermissionItem SHARE = new RBACPermissionItem(code + "" + PermissionItemManage.SHARE, "共享" + entity.getLabel());
        registerPermissionItem(CREATE);
        registerPermissionItem(UPDATE);
        registerPermissionItem(DELETE);
        registerPermissionItem(READ);
        registerPermissionItem(ASSIGN);
        registerPermissionItem(SHARE);
    }

    private void registerPermissionItem(PermissionItem permissionItem) {
        PERMISSION_ITEM_MAP.put(permissionItem.getCode(), permissionItem);
    }


}
