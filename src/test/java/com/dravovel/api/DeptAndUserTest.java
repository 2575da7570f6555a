/*
 * Tests department save, delete and the nested department tree, user password storage and login,
 * and the limit on licensed users. The tree tests create departments through both saveDept and
 * generic save, then search the tree with the recursive node helper. The allowance test fills the
 * remaining user slots and checks that one more save is refused. It then calls deleteUsers so the
 * usage count returns to where it started.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.util.DigestUtils;

/**
 * 部门树、用户（密码、登录）与授权用户数
 */
class DeptAndUserTest extends LinkerTestBase {

    static final long ROOT = 10040000000000000L;

    @Test
    void deptSaveTreeAndDelete() throws Exception {
        String name = unique("部门");
        // The same JSON object is saved again after deptId is put into it, so the second saveDept
        // edits this department instead of creating one.
        JSONObject dept = JSON.parseObject("{\"deptName\":\"" + name + "\",\"parentDept\":" + ROOT + ",\"@metaentity\":{\"name\":\"Dept\"}}");
        long deptId = ((JSONObject) ok(post("/api/dept/saveDept", dept))).getLongValue("value");
        // 通用保存的部门同样出现在树中
        long childId = save("Dept", "{\"deptName\":\"" + name + "子\",\"parentDept\":" + deptId + "}");
        dept.put("deptId", deptId);
        dept.put("deptName", name + "改");
        ok(post("/api/dept/saveDept", dept));

        JSONObject node = node(tree(), deptId);
        assertEquals(name + "改", node.getString("deptName"));
        assertEquals(name + "子", node(node.getJSONArray("children"), childId).getString("deptName"));

        ok(delete("/api/dept/deleteDept?deptId=" + childId));
        // 顶级部门不删除
        ok(delete("/api/dept/deleteDept?deptId=" + ROOT));
        // Once its only child is deleted, the department has no children key at all, hence
        // assertNull; deleting ROOT answered ok, yet ROOT is still in the tree.
        assertNull(node(tree(), deptId).get("children"));
        assertNotNull(node(tree(), ROOT));
    }

    @Test
    void userPasswordIsStoredAsMd5AndLogsIn() throws Exception {
        String account = unique("u");
        long userId = user(account, ROOT);
        JSONObject stored = (JSONObject) ok(get("/api/generic/get?id=" + userId));
        // The stored passwd is the lowercase hex MD5 of the UTF-8 plain text.
        assertEquals(DigestUtils.md5DigestAsHex("pw123456".getBytes(StandardCharsets.UTF_8)), stored.getString("passwd"));
        assertNotNull(ok(login(account, "pw123456")));

        // 原样传回已保存的密码：不再加密
        save("User", "{\"userId\":" + userId + ",\"userName\":\"改名\",\"passwd\":\"" + stored.getString("passwd") + "\"}");
        assertNotNull(ok(login(account, "pw123456")));
        // 新密码：加密保存，旧密码失效
        save("User", "{\"userId\":" + userId + ",\"passwd\":\"newpw\"}");
        assertNotNull(ok(login(account, "newpw")));
        // After the change, the old password is refused with code 401.
        assertEquals(401, login(account, "pw123456").getIntValue("code"));
    }

    @Test
    void userAllowanceIsEnforced() throws Exception {
        JSONObject usage = (JSONObject) ok(post("/api/system/queryUsageStatus", null));
        // The loop starts at used + 1 because one user was just added: with used 4 and userNum 10
        // it creates users for i = 5..9, filling all 10 slots.
        int used = usage.getIntValue("usedUserNum");
        user(unique("u"), ROOT);
        assertEquals(used + 1, ((JSONObject) ok(post("/api/system/queryUsageStatus", null))).getIntValue("usedUserNum"));
        for (int i = used + 1; i < usage.getIntValue("userNum"); i++) {
            user(unique("u"), ROOT);
        }

        String account = unique("u");
        // This save is over the limit: it answers code 500 with the quota message, creates no
        // login, and leaves the system status INITIALIZED.
        JSONObject r = post("/api/generic/save", "{\"loginName\":\"" + account + "\",\"passwd\":\"pw\",\"dept\":" + ROOT
                + ",\"@metaentity\":{\"name\":\"User\"}}");
        assertEquals(500, r.getIntValue("code"));
        assertTrue(r.getString("message").contains("用户数量已达上限"), r.toJSONString());
        assertEquals(401, login(account, "pw").getIntValue("code"));
        assertEquals("INITIALIZED", ok(get("/api/system/status")));

        // deleteUsers from the base class removes the users this test created, as the following
        // count check shows.
        deleteUsers();
        assertEquals(used, ((JSONObject) ok(post("/api/system/queryUsageStatus", null))).getIntValue("usedUserNum"));
    }

    private JSONArray tree() throws Exception {
        return (JSONArray) ok(get("/api/dept/tree"));
    }

    /** 在树中按 ID 查找节点 */
    static JSONObject node(JSONArray nodes, long deptId) {
        // Depth-first search: a node matches on deptId, otherwise its children are searched; a
        // null or missing children array ends that branch, and null comes back when nothing
        // matches.
        for (int i = 0; nodes != null && i < nodes.size(); i++) {
            JSONObject n = nodes.getJSONObject(i);
            JSONObject found = n.getLongValue("deptId") == deptId ? n : node(n.getJSONArray("children"), deptId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
