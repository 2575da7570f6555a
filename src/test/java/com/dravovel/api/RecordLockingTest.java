/*
 * Checks record-locking rules. A record that matches a rule's condition refuses updates and
 * deletes with the rule's prompt as the message, until the rule is deleted. The rule's scope
 * limits which users the lock applies to. lock saves a rule and finds its ID by listing rules
 * filtered on that prompt, so each prompt is made unique. isLocking returns the prompt for a
 * locked record and null otherwise. The scope test switches the shared token between the admin and
 * a test user.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import org.junit.jupiter.api.Test;

/**
 * 数据锁定：命中条件的记录禁止修改和删除，适用范围限定锁定对谁生效
 */
class RecordLockingTest extends LinkerTestBase {

    /**
     * Used as the parent of the new department.
     */
    static final long ROOT = 10040000000000000L;

    /** 保存锁定规则，返回其 ID 的值 */
    private long lock(String entity, String prompt, String condition, Long scope) throws Exception {
        JSONObject rule = JSON.parseObject("{\"@metaentity\":{\"name\":\"RecordLocking\"},\"entityName\":\"" + entity + "\"}");
        rule.put("lockPrompt", prompt);
        rule.put("condition", condition);
        // A null scope leaves the rule unscoped; otherwise the scope is sent as a one-element
        // array.
        rule.put("scope", scope == null ? null : new long[]{scope});
        ok(post("/api/recordLocking/save", rule));
        JSONObject page = (JSONObject) ok(post("/api/generic/RecordLocking/list", "{\"page\":1,\"pageSize\":10,\"columns\":[{\"name\":\"lockPrompt\"}],"
                + "\"conditionEntry\":{\"type\":\"AND\",\"conditionItems\":[{\"field\":\"lockPrompt\",\"operator\":\"EQ\",\"value\":\"" + prompt + "\"}]}}"));
        // Takes the first row that matches the prompt, so the prompt must belong to this rule
        // alone.
        return page.getJSONArray("rows").getJSONObject(0).getJSONObject("recordLockingId").getLongValue("value");
    }

    private JSONObject update(String entity, long id, String title) throws Exception {
        // The result is not passed to ok, so a refusal comes back as a response whose message can
        // be compared with the prompt.
        return post("/api/generic/save", "{\"@metaentity\":{\"name\":\"" + entity + "\"},\"" + entity + "Id\":" + id + ",\"title\":\"" + title + "\"}");
    }

    private Object isLocking(long id) throws Exception {
        return ok(get("/api/recordLocking/isLocking?recordLockingId=" + id));
    }

    @Test
    void lockedRecordRefusesUpdateAndDeleteUntilTheRuleIsDeleted() throws Exception {
        String e = unique("Lck");
        int code = entity(e, "{\"nameField\":\"title\"}");
        field(code, "title", "text", null);
        field(code, "status", "text", null);
        long done = save(e, "{\"title\":\"a\",\"status\":\"已完成\"}");
        long open = save(e, "{\"title\":\"b\",\"status\":\"进行中\"}");
        String prompt = unique("已完成的记录不可修改");
        long rule = lock(e, prompt, "{\"type\":\"AND\",\"conditionItems\":[{\"field\":\"status\",\"operator\":\"EQ\",\"value\":\"已完成\"}]}", null);

        assertEquals(prompt, ((JSONObject) ok(get("/api/recordLocking/get?recordLockingId=" + rule))).getString("lockPrompt"));
        assertEquals(prompt, isLocking(done));
        assertNull(isLocking(open));
        assertEquals(prompt, update(e, done, "a2").getString("message"));
        assertEquals(prompt, delete("/api/generic/delete?ids=" + done).getString("message"));
        // The refused update left the title as a.
        assertEquals("a", ((JSONObject) ok(get("/api/generic/get?id=" + done))).getString("title"));
        ok(update(e, open, "b2"));

        // Once the rule is deleted, the same update and delete succeed.
        ok(delete("/api/recordLocking/delete?recordLockingId=" + rule));
        assertNull(isLocking(done));
        ok(update(e, done, "a2"));
        ok(delete("/api/generic/delete?ids=" + done));
    }

    @Test
    void scopeOfDeptOrRoleLimitsWhomTheLockAppliesTo() throws Exception {
        String e = unique("Lck");
        int code = entity(e, "{\"nameField\":\"title\"}");
        field(code, "title", "text", null);
        long id = save(e, "{\"title\":\"a\"}");
        long dept = save("Dept", "{\"deptName\":\"" + unique("仓库") + "\",\"parentDept\":" + ROOT + "}");
        long role = roleWith("{\"" + code + "R\":{\"depth\":4},\"" + code + "U\":{\"depth\":4}}");
        String account = unique("lck");
        user(account, dept, role);
        String userToken = (String) ok(login(account, "pw123456"));

        // Each pass scopes a rule with no condition, which locks this record. The first pass uses
        // the user's department and the second the user's role. The admin is outside both scopes,
        // so only the user is refused. Each pass deletes its rule, so the next pass starts
        // unlocked.
        for (long scope : new long[]{dept, role}) {
            String prompt = unique("锁定");
            long rule = lock(e, prompt, null, scope);
            // 管理员不在范围内
            assertNull(isLocking(id));
            ok(update(e, id, "admin"));
            token = userToken;
            assertEquals(prompt, isLocking(id));
            assertEquals(prompt, update(e, id, "user").getString("message"));
            token = adminToken;
            ok(delete("/api/recordLocking/delete?recordLockingId=" + rule));
        }
        token = userToken;
        // With both rules gone, the user can update again under its role's update depth of 4.
        ok(update(e, id, "user"));
    }
}
