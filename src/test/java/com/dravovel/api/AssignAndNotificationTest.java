/*
 * Tests record assignment through the generic API and the notifications that assignment sends.
 * Helpers from LinkerTestBase create entities, users and records as the admin. Tests then swap the
 * shared token field to act as other users. Each test builds a fresh entity with a title name
 * field, saves records and assigns them by ID or by condition. It checks ownership through owner
 * and unread counts through unRead. Tests that switch users put adminToken back before further
 * admin-side calls, because every request sends whichever token is current.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import org.junit.jupiter.api.Test;

/**
 * 记录分配（按 ID、按条件）与消息通知
 */
class AssignAndNotificationTest extends LinkerTestBase {

    /**
     * Department ID used as the parent of new departments and as the department of new users; the
     * department tests treat it as the top-level department that deleteDept keeps.
     */
    static final long ROOT = 10040000000000000L;

    /**
     * Creates a uniquely named entity whose nameField is title and adds that text field; the
     * assignment tests need no other field.
     */
    private String entityWithTitle() throws Exception {
        String e = unique("Asg");
        field(entity(e, "{\"nameField\":\"title\"}"), "title", "text", null);
        return e;
    }

    /**
     * Reads the record with the current token and returns ownUser.value, the owner's user ID, so
     * reading it before and after an assignment shows whether ownership moved.
     */
    private long owner(long id) throws Exception {
        return ((JSONObject) ok(get("/api/generic/get?id=" + id))).getJSONObject("ownUser").getLongValue("value");
    }

    /**
     * The endpoint returns a bare number, which is cast through Number so either an Integer or a
     * Long parse result works.
     */
    private long unRead() throws Exception {
        return ((Number) ok(get("/api/notification/unReadCount"))).longValue();
    }

    @Test
    void assignWithIdMovesOwnerAndDeptToAssigneeAndNotifies() throws Exception {
        String e = entityWithTitle();
        long id = save(e, "{\"title\":\"a\"}");
        // The department is created under ROOT and the assignee is placed in it, so the assignment
        // should also move ownDept to this department.
        long dept = save("Dept", "{\"deptName\":\"" + unique("销售") + "\",\"parentDept\":" + ROOT + "}");
        String account = unique("asg");
        long u = user(account, dept);

        // The admin assigns here, so the admin's name becomes the senderName of the notification
        // checked below.
        ok(post("/api/generic/assign/withId?userId=" + u + "&recordId=" + id, null));
        JSONObject record = (JSONObject) ok(get("/api/generic/get?id=" + id));
        assertEquals(u, record.getJSONObject("ownUser").getLongValue("value"));
        assertEquals(dept, record.getJSONObject("ownDept").getLongValue("value"));

        // The notification list is per user, so the test must log in as the assignee after the
        // assignment; the tests log new users in with pw123456.
        token = (String) ok(login(account, "pw123456"));
        // The assignee is new, so the first ASSIGN notification on page 1 is the one this
        // assignment just sent, and its relateId is the record ID as a string.
        JSONObject n = ((JSONArray) ok(get("/api/notification/list?type=ASSIGN&page=1"))).getJSONObject(0);
        assertEquals("分配通知", n.getString("title"));
        assertEquals("你收到一条记录分配通知", n.getString("content"));
        assertEquals(String.valueOf(id), n.getString("relateId"));
        assertEquals("管理员", n.getString("senderName"));
    }

    @Test
    void assignWithConditionEntryMovesOnlyMatchingRecords() throws Exception {
        String e = entityWithTitle();
        long x = save(e, "{\"title\":\"x\"}");
        long y = save(e, "{\"title\":\"y\"}");
        // The admin saved both records and owns them; y must still belong to the admin after the
        // conditional assignment.
        long admin = owner(x);
        long u = user(unique("asg"), ROOT);

        // The condition title EQ x matches only record x, so only x changes owner.
        ok(post("/api/generic/assign/withConditionEntry?userId=" + u + "&entityName=" + e,
                "{\"type\":\"AND\",\"conditionItems\":[{\"field\":\"title\",\"operator\":\"EQ\",\"value\":\"x\"}]}"));
        assertEquals(u, owner(x));
        assertEquals(admin, owner(y));
    }

    @Test
    void assignWithoutAssignPermissionIsRefused() throws Exception {
        String e = entityWithTitle();
        long id = save(e, "{\"title\":\"a\"}");
        long admin = owner(id);
        String account = unique("asg");
        user(account, ROOT);
        long other = user(unique("asg"), ROOT);

        // A plain new user tries to assign; the call answers code 403, and owner is read back with
        // adminToken to confirm the owner is still the admin.
        token = (String) ok(login(account, "pw123456"));
        assertEquals(403, post("/api/generic/assign/withId?userId=" + other + "&recordId=" + id, null).getIntValue("code"));
        token = adminToken;
        assertEquals(admin, owner(id));
    }

    @Test
    void notificationCountsPushOnceAndRead() throws Exception {
        String e = entityWithTitle();
        String account = unique("ntf");
        long u = user(account, ROOT);
        // Two assignments to the same user give two unread ASSIGN notifications, so both the total
        // and the per-type counts below are 2.
        ok(post("/api/generic/assign/withId?userId=" + u + "&recordId=" + save(e, "{\"title\":\"a\"}"), null));
        ok(post("/api/generic/assign/withId?userId=" + u + "&recordId=" + save(e, "{\"title\":\"b\"}"), null));

        token = (String) ok(login(account, "pw123456"));
        assertEquals(2, unRead());
        JSONObject types = (JSONObject) ok(get("/api/notification/unReadCountType"));
        assertEquals(2, types.getIntValue("ASSIGN"));
        assertEquals(2, types.getIntValue("ALL"));

        // 未推送的消息只推送一次
        JSONArray pushed = (JSONArray) ok(get("/api/notification/unPushed"));
        assertEquals(2, pushed.size());
        assertEquals("分配通知", pushed.getJSONObject(0).getString("title"));
        assertEquals(0, ((JSONArray) ok(get("/api/notification/unPushed"))).size());

        // Marking one notification read drops unread to 1, while list ALL still returns both, with
        // read set on that one.
        long first = pushed.getJSONObject(0).getLongValue("id");
        ok(get("/api/notification/setRead?id=" + first));
        assertEquals(1, unRead());
        JSONArray all = (JSONArray) ok(get("/api/notification/list?type=ALL&page=1"));
        assertEquals(2, all.size());
        assertTrue(all.stream().map(o -> (JSONObject) o).anyMatch(o -> o.getLongValue("id") == first && o.getBooleanValue("read")));

        // 按类型全部已读：其他类型不影响
        ok(get("/api/notification/setAllRead?type=APPROVAL"));
        assertEquals(1, unRead());
        ok(get("/api/notification/setAllRead?type=ASSIGN"));
        assertEquals(0, unRead());
        assertEquals(0, ((JSONObject) ok(get("/api/notification/unReadCountType"))).getIntValue("ALL"));
    }

    @Test
    void onlyTheReceiverMarksANotificationRead() throws Exception {
        long id = save(entityWithTitle(), "{\"title\":\"a\"}");
        String account = unique("asg");
        long u = user(account, ROOT);
        String other = unique("asg");
        user(other, ROOT);
        ok(post("/api/generic/assign/withId?userId=" + u + "&recordId=" + id, null));
        token = (String) ok(login(account, "pw123456"));
        // Keeps the receiver's token so the test can return to it after acting as the other user.
        String receiver = token;
        long n = ((JSONArray) ok(get("/api/notification/list?type=ALL&page=1"))).getJSONObject(0).getLongValue("id");

        token = (String) ok(login(other, "pw123456"));
        // setRead by a user who did not receive the notification still answers ok, yet the
        // receiver's unread count stays 1.
        ok(get("/api/notification/setRead?id=" + n));
        token = receiver;
        assertEquals(1, unRead());
        ok(get("/api/notification/setRead?id=" + n));
        assertEquals(0, unRead());
    }
}
