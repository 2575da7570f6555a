/*
 * Checks role management: saving a role and its permissions, renaming it, and deleting it. It also
 * checks how permission depths decide which records a user may read, create, update or delete on a
 * custom entity. grant switches to the admin token only for the save and then restores the
 * caller's token. Most steps follow the same pattern: grant, switch token, then compare the
 * visible titles. role looks up a role ID by name, and saveRaw and assertRefused check that denied
 * calls return 403 with a message naming the action and target.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * 角色、角色权限，以及权限深度对自定义实体记录的读、建、改、删
 */
class RolePermissionTest extends LinkerTestBase {

    /**
     * Used as the parent of new departments and as the department of new users.
     */
    static final long ROOT = 10040000000000000L;

    @Test
    void roleSavePermissionsAndDelete() throws Exception {
        int code = entity(unique("Role"), null);
        String name = unique("角色");
        ok(post("/api/role/saveRole", "{\"roleName\":\"" + name + "\"}"));
        long roleId = role(name);
        grant(roleId, code, "{\"R\":2,\"C\":4}");

        JSONObject ours = null;
        // Walks every entity entry and keeps the one whose entityCode matches this entity.
        for (Object o : ((JSONObject) ok(get("/api/role/rolePermissions?roleId=" + roleId))).getJSONArray("entityPermissions")) {
            ours = ((JSONObject) o).getIntValue("entityCode") == code ? (JSONObject) o : ours;
        }
        JSONObject depths = new JSONObject();
        for (Object o : ours.getJSONArray("permissions")) {
            // Builds a map from item code to depth, such as {code}R → 2. Items not granted come
            // back with depth 0.
            depths.put(((JSONObject) o).getJSONObject("item").getString("code"), ((JSONObject) o).getJSONObject("content").get("depth"));
        }
        // 自定义实体有所属人、所属部门：C U R D 之外还有分配、共享
        assertEquals(JSON.parseObject("{\"" + code + "C\":4,\"" + code + "U\":0,\"" + code + "R\":2,\"" + code + "D\":0,\""
                + code + "A\":0,\"" + code + "S\":0}"), depths);

        ok(post("/api/role/saveRole", "{\"roleId\":" + roleId + ",\"roleName\":\"" + name + "改\",\"desc\":\"说明\"}"));
        // Saving with a roleId renames the role in place, so the lookup by the new name returns
        // the same ID.
        assertEquals(roleId, role(name + "改"));
        assertFalse(get("/api/role/list").toJSONString().contains("10050000000000000"), "管理员角色不在列表中");
        ok(delete("/api/role/deleteRole?roleId=" + roleId));
        assertFalse(get("/api/role/list").toJSONString().contains(String.valueOf(roleId)));
    }

    @Test
    void readDepthDecidesWhichRecordsEachUserSees() throws Exception {
        String entity = unique("Perm");
        int code = entity(entity, null);
        field(code, "title", "text", null);
        long deptA = save("Dept", "{\"deptName\":\"" + unique("A") + "\",\"parentDept\":" + ROOT + "}");
        long deptMid = save("Dept", "{\"deptName\":\"" + unique("M") + "\",\"parentDept\":" + deptA + "}");
        // The departments form a chain A → M → B, which puts B two levels below A.
        long deptB = save("Dept", "{\"deptName\":\"" + unique("B") + "\",\"parentDept\":" + deptMid + "}");
        long roleId = roleWith("{\"" + code + "C\":{\"depth\":4},\"" + code + "R\":{\"depth\":1}}");
        String a1 = unique("a");
        String a2 = unique("a");
        String b1 = unique("b");
        user(a1, deptA, roleId);
        user(a2, deptA, roleId);
        user(b1, deptB, roleId);
        // Each user creates one record titled with its own account.
        for (String account : new String[]{a1, a2, b1}) {
            token = (String) ok(login(account, "pw123456"));
            save(entity, "{\"title\":\"" + account + "\"}");
        }

        String tokenA1 = (String) ok(login(a1, "pw123456"));
        token = tokenA1;
        // At read depth 1, a1 sees only its own record, while the admin sees all three.
        assertEquals(Set.of(a1), titles(entity));
        token = adminToken;
        assertEquals(Set.of(a1, a2, b1), titles(entity));

        // 保存权限后缓存重载，新的深度立即生效
        grant(roleId, code, "{\"C\":4,\"R\":2}");
        // Depth 2 adds a2, who is in the same department.
        token = tokenA1;
        assertEquals(Set.of(a1, a2), titles(entity));
        // 本部门及各级子部门
        grant(roleId, code, "{\"C\":4,\"R\":3}");
        token = tokenA1;
        // Depth 3 adds b1, two levels down.
        assertEquals(Set.of(a1, a2, b1), titles(entity));
        token = (String) ok(login(b1, "pw123456"));
        // b1 still sees only its own record, because A and M are above B.
        assertEquals(Set.of(b1), titles(entity));
        grant(roleId, code, "{\"C\":4,\"R\":4}");
        token = tokenA1;
        // Depth 4 shows all three records to a1.
        assertEquals(Set.of(a1, a2, b1), titles(entity));
    }

    @Test
    void userWithoutRoleSeesNothingUntilGivenOne() throws Exception {
        String entity = unique("Perm");
        int code = entity(entity, null);
        field(code, "title", "text", null);
        save(entity, "{\"title\":\"admin\"}");
        long roleId = roleWith("{\"" + code + "R\":{\"depth\":4}}");
        String account = unique("u");
        // This user is created without any role.
        long userId = user(account, ROOT);

        token = (String) ok(login(account, "pw123456"));
        assertEquals(Set.of(), titles(entity));
        assertRefused("CREATE-" + entity, saveRaw(entity, "{\"title\":\"mine\"}"));

        // 修改用户角色后用户缓存清除，立即生效
        token = adminToken;
        // Only roleList is sent for the existing user. The user logs in again, then sees the
        // admin's record.
        save("User", "{\"userId\":" + userId + ",\"roleList\":[" + roleId + "]}");
        token = (String) ok(login(account, "pw123456"));
        assertEquals(Set.of("admin"), titles(entity));
    }

    @Test
    void createUpdateDeleteNeedTheirPermission() throws Exception {
        String entity = unique("Perm");
        int code = entity(entity, null);
        field(code, "title", "text", null);
        long adminRecord = save(entity, "{\"title\":\"admin\"}");
        long roleId = roleWith("{\"" + code + "R\":{\"depth\":4}}");
        String account = unique("u");
        user(account, ROOT, roleId);
        String userToken = (String) ok(login(account, "pw123456"));

        token = userToken;
        // With only read granted, all three writes are refused. Each message names the action and
        // the entity or record ID.
        assertRefused("CREATE-" + entity, saveRaw(entity, "{\"title\":\"mine\"}"));
        assertRefused("UPDATE-" + adminRecord, saveRaw(entity, "{\"" + entity + "Id\":" + adminRecord + ",\"title\":\"x\"}"));
        assertRefused("DELETE-" + adminRecord, delete("/api/generic/delete?ids=" + adminRecord));

        // 只能改自己的记录（深度 1），不能删
        grant(roleId, code, "{\"R\":4,\"C\":4,\"U\":1}");
        // Update depth 1 lets the user change only records it owns.
        token = userToken;
        long mine = save(entity, "{\"title\":\"mine\"}");
        save(entity, "{\"" + entity + "Id\":" + mine + ",\"title\":\"mine2\"}");
        assertEquals(Set.of("admin", "mine2"), titles(entity));
        assertRefused("UPDATE-" + adminRecord, saveRaw(entity, "{\"" + entity + "Id\":" + adminRecord + ",\"title\":\"x\"}"));
        // Delete was never granted, so even the user's own record is refused.
        assertRefused("DELETE-" + mine, delete("/api/generic/delete?ids=" + mine));
    }

    /** 按名称在角色列表中查找，返回角色 ID 的值 */
    private long role(String name) throws Exception {
        // Fails the test if no role has this name.
        for (Object o : (JSONArray) ok(get("/api/role/list"))) {
            if (name.equals(((JSONObject) o).getString("roleName"))) {
                return ((JSONObject) o).getLongValue("roleId");
            }
        }
        throw new AssertionError("role not found: " + name);
    }

    /** 以管理员保存角色对实体的权限，depths 如 {"R":2} */
    private void grant(long roleId, int code, String depths) throws Exception {
        JSONObject permissions = new JSONObject();
        // Turns {"R":2} into {"{code}R":{"depth":2}}, the shape that savePermissions receives.
        JSON.parseObject(depths).forEach((op, depth) -> permissions.put(code + op, JSON.parseObject("{\"depth\":" + depth + "}")));
        String caller = token;
        token = adminToken;
        ok(post("/api/role/savePermissions?roleId=" + roleId, permissions));
        token = caller;
    }

    private Set<String> titles(String entity) throws Exception {
        // A page size of 50 is enough for these tests, which create at most three records.
        JSONObject page = (JSONObject) ok(post("/api/generic/" + entity + "/list", "{\"page\":1,\"pageSize\":50,\"columns\":[{\"name\":\"title\"}]}"));
        Set<String> titles = new TreeSet<>();
        page.getJSONArray("rows").forEach(row -> titles.add(((JSONObject) row).getString("title")));
        return titles;
    }

    private JSONObject saveRaw(String entity, String fieldsJson) throws Exception {
        JSONObject data = JSON.parseObject(fieldsJson);
        data.put("@metaentity", JSON.parseObject("{\"name\":\"" + entity + "\"}"));
        // Posts without ok, so a refused call comes back for assertRefused to inspect.
        return post("/api/generic/save", data);
    }

    private static void assertRefused(String message, JSONObject r) {
        // On failure, the whole response is shown.
        assertEquals(403, r.getIntValue("code"), r.toJSONString());
        assertEquals(message, r.getString("message"));
    }
}
