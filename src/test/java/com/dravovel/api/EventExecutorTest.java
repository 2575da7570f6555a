/*
 * Tests event executors, which are rules attached to an entity that run when its records are
 * created, updated or deleted. Helpers build a unique entity from name:type specs and save an
 * executor through the settings API. The executor's ID is then found by listing the source
 * entity's executors and matching the unique name. Records are updated by splicing the ID key into
 * the JSON. Each test saves, updates or deletes source records and reads back records to check
 * field assignment, statistical back-filling, record creation, assignment, notifications and field
 * matching, including how often and in what order executors run.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * 事件执行器：配置的增删改查与启停，各类型的执行，条件与触发字段，更新链路限制
 */
class EventExecutorTest extends LinkerTestBase {

    static final long ROOT = 10040000000000000L;
    /**
     * Base path of the executor settings endpoints; every helper appends its action to it.
     */
    static final String EXECUTOR = "/api/settings/eventExecutor/";

    /** 新建实体及字段（名称:类型，引用写作 名称:cite:被引用实体），返回实体名 */
    private String entityWith(String... fields) throws Exception {
        String e = unique("Ev");
        int code = entity(e, null);
        for (String f : fields) {
            String[] p = f.split(":");
            field(code, p[0], p[1], p.length > 2 ? "{\"cited\":\"" + p[2] + "\"}" : null);
        }
        return e;
    }

    /** 保存执行器（时机 1 新建、2 更新、4 删除），返回其 ID 的值 */
    private long executor(String source, String type, int timing, String content, String extraJson) throws Exception {
        // name, source, type, timing and content always overwrite extraJson, while priority and
        // enabled are set only when absent, so extraJson can make an executor disabled or give it
        // priority 2.
        JSONObject dto = JSON.parseObject(extraJson == null ? "{}" : extraJson);
        String name = unique(type);
        dto.fluentPut("name", name).fluentPut("sourceEntity", source).fluentPut("eventType", type)
                .fluentPut("eventTiming", timing).fluentPut("content", JSON.parseObject(content));
        dto.putIfAbsent("priority", 1);
        dto.putIfAbsent("enabled", true);
        ok(post(EXECUTOR + "save", dto));
        // The executor's ID is found by listing the source's executors and matching the unique
        // name; orElseThrow fails the test if the executor was not stored.
        return list(source).stream().map(o -> (JSONObject) o).filter(o -> name.equals(o.getString("name")))
                .findFirst().orElseThrow().getLongValue("eventExecutorId");
    }

    private JSONArray list(String source) throws Exception {
        return (JSONArray) ok(get(EXECUTOR + "list?entityName=" + source));
    }

    /**
     * Builds content with one rule; the value is put into the JSON as is, without escaping.
     */
    private static String assign(String field, String type, String value) {
        return "{\"rules\":[{\"field\":\"" + field + "\",\"type\":\"" + type + "\",\"value\":\"" + value + "\"}]}";
    }

    private JSONObject rec(long id) throws Exception {
        return (JSONObject) ok(get("/api/generic/get?id=" + id));
    }

    /**
     * Puts "<entity>Id":id as the first key so save updates instead of creating: {"title":"b"}
     * becomes {"<e>Id":id,"title":"b"}; json must start with '{'.
     */
    private long update(String e, long id, String json) throws Exception {
        return save(e, json.replaceFirst("\\{", "{\"" + e + "Id\":" + id + ","));
    }

    /**
     * compareTo ignores scale, so 15 equals 15.00 here, while equals would not.
     */
    private static void assertDecimal(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }

    @Test
    void saveListGetEnableDeleteAndTypes() throws Exception {
        String e = entityWith("title:text", "status:text");
        // Created disabled, so the first save below must leave status null until setEnabled turns
        // it on.
        long ex = executor(e, "FIELD_ASSIGNMENT", 1, assign("status", "VALUE", "新建"), "{\"enabled\":false}");
        JSONObject got = (JSONObject) ok(get(EXECUTOR + "get?id=" + ex));
        assertFalse(got.getBooleanValue("enabled"));
        assertEquals("字段赋值", got.getJSONObject("eventTypeDTO").getString("label"));
        assertEquals(e, got.getJSONObject("sourceEntityDTO").getString("name"));
        assertEquals("新建", got.getJSONObject("content").getJSONArray("rules").getJSONObject(0).getString("value"));

        // 停用的不执行
        assertNull(rec(save(e, "{\"title\":\"a\"}")).get("status"));
        ok(post(EXECUTOR + "setEnabled?id=" + ex + "&enabled=true", null));
        assertEquals("新建", rec(save(e, "{\"title\":\"b\"}")).getString("status"));

        // 带 ID 保存是修改
        got.put("name", "改名");
        ok(post(EXECUTOR + "save", got));
        assertEquals(1, list(e).size());
        assertEquals("改名", list(e).getJSONObject(0).getString("name"));

        ok(delete(EXECUTOR + "delete?id=" + ex));
        assertEquals(0, list(e).size());
        assertNull(rec(save(e, "{\"title\":\"c\"}")).get("status"));

        JSONArray types = (JSONArray) ok(get(EXECUTOR + "eventTypeList"));
        // The type list has six entries, each a label/value pair such as the notification one
        // checked below.
        assertEquals(6, types.size());
        assertTrue(types.toJSONString().contains("{\"label\":\"系统通知\",\"value\":\"NOTIFICATION\"}"), types.toJSONString());
    }

    @Test
    void fieldAssignmentByValueAndScriptOnlyWhenConditionMatches() throws Exception {
        String e = entityWith("score:int", "doubled:int", "status:text", "flag:text");
        executor(e, "FIELD_ASSIGNMENT", 1, "{\"rules\":[{\"field\":\"status\",\"type\":\"VALUE\",\"value\":\"新建\"},"
                + "{\"field\":\"doubled\",\"type\":\"SCRIPT\",\"value\":\"score * 2\"}]}", null);
        executor(e, "FIELD_ASSIGNMENT", 1, assign("flag", "VALUE", "大"),
                "{\"condition\":{\"type\":\"AND\",\"conditionItems\":[{\"field\":\"score\",\"operator\":\"GT\",\"value\":10}]}}");

        // score 4: status is set and doubled is 4*2=8, but score GT 10 fails so flag stays null;
        // score 20 gives 40 and flag 大.
        JSONObject small = rec(save(e, "{\"score\":4}"));
        assertEquals("新建", small.getString("status"));
        assertEquals(8, small.getIntValue("doubled"));
        assertNull(small.get("flag"));
        JSONObject big = rec(save(e, "{\"score\":20}"));
        assertEquals(40, big.getIntValue("doubled"));
        assertEquals("大", big.getString("flag"));
    }

    @Test
    void updateExecutorFiresOnlyWhenAWatchedFieldChanged() throws Exception {
        String e = entityWith("title:text", "price:decimal", "hits:int");
        executor(e, "FIELD_ASSIGNMENT", 2, assign("hits", "SCRIPT", "hits + 1"), "{\"eventExecutorFields\":[\"price\"]}");
        // 新建时赋值会再保存新记录：新建前设置的字段不算修改
        executor(e, "FIELD_ASSIGNMENT", 1, assign("title", "VALUE", "新建"), null);
        // The update executor watches only price, so the create-time assignment does not raise
        // hits: it stays 0.
        long id = save(e, "{\"title\":\"a\",\"price\":1,\"hits\":0}");
        assertEquals(0, rec(id).getIntValue("hits"));
        // A title change is not watched, so hits stays 0; each price change below adds 1.
        update(e, id, "{\"title\":\"b\"}");
        assertEquals(0, rec(id).getIntValue("hits"));
        update(e, id, "{\"price\":2}");
        assertEquals(1, rec(id).getIntValue("hits"));
        update(e, id, "{\"price\":3}");
        assertEquals(2, rec(id).getIntValue("hits"));
    }

    @Test
    void chainedUpdateAssignmentsRunOncePerSave() throws Exception {
        String e = entityWith("title:text", "n:int");
        executor(e, "FIELD_ASSIGNMENT", 2, assign("n", "SCRIPT", "n + 1"), "{\"priority\":1}");
        executor(e, "FIELD_ASSIGNMENT", 2, assign("n", "SCRIPT", "n + 10"), "{\"priority\":2}");
        // Both update executors add to n, in priority order 1 then 2, so one title update adds
        // 1+10=11 and the next reaches 22.
        long id = save(e, "{\"title\":\"a\",\"n\":0}");
        // 两个执行器互相触发更新，每次保存各执行一次
        update(e, id, "{\"title\":\"b\"}");
        assertEquals(11, rec(id).getIntValue("n"));
        update(e, id, "{\"title\":\"c\"}");
        assertEquals(22, rec(id).getIntValue("n"));
    }

    @Test
    void statisticalBackFillingFollowsCreateUpdateAndDelete() throws Exception {
        String parent = entityWith("name:text", "total:decimal");
        String child = entityWith("parent:cite:" + parent, "amount:decimal");
        // On any change to a child, total on the cited parent becomes the SUM of amount over its
        // children.
        executor(child, "STATISTICAL_BACK_FILLING", 7,
                "{\"relateField\":\"parent\",\"rules\":[{\"sourceField\":\"amount\",\"method\":\"SUM\",\"targetField\":\"total\"}]}", null);
        long p1 = save(parent, "{\"name\":\"p1\"}");
        long p2 = save(parent, "{\"name\":\"p2\"}");
        // Two children of p1 with 10 and 5 give total 15; raising b to 7 gives 17.
        long a = save(child, "{\"parent\":" + p1 + ",\"amount\":10}");
        long b = save(child, "{\"parent\":" + p1 + ",\"amount\":5}");
        assertDecimal("15", rec(p1).getBigDecimal("total"));
        update(child, b, "{\"amount\":7}");
        assertDecimal("17", rec(p1).getBigDecimal("total"));
        // 改引用：原来引用的和新引用的都重算
        update(child, b, "{\"parent\":" + p2 + "}");
        assertDecimal("10", rec(p1).getBigDecimal("total"));
        assertDecimal("7", rec(p2).getBigDecimal("total"));
        ok(delete("/api/generic/delete?ids=" + a));
        // With no child left, p1's total becomes null, not 0.
        assertNull(rec(p1).get("total"));
    }

    @Test
    void createRecordOnceForUniqueValuesAndAssignRecord() throws Exception {
        String target = entityWith("title:text", "note:text");
        String source = entityWith("title:text");
        // uniqueness on title means a second source titled 甲 creates no second target; note comes
        // from the script '来自' + title.
        executor(source, "CREATE_RECORD", 1, "{\"targetEntity\":\"" + target + "\",\"rules\":[{\"targetField\":\"title\",\"fromField\":\"title\","
                + "\"uniqueness\":true},{\"targetField\":\"note\",\"fromScript\":\"'来自' + title\"}]}", null);
        String account = unique("ev");
        long u = user(account, ROOT);
        // Priority 2 orders this after the create executor; both source saves assign to u, which
        // is why u sees 2 ASSIGN notifications.
        executor(source, "ASSIGN_RECORD", 1, "{\"userId\":\"" + u + "\"}", "{\"priority\":2}");
        // On delete, a target is created with the fields swapped: note from title and title from
        // '删' + title.
        executor(source, "CREATE_RECORD", 4, "{\"targetEntity\":\"" + target + "\",\"rules\":[{\"targetField\":\"note\",\"fromField\":\"title\"},"
                + "{\"targetField\":\"title\",\"fromScript\":\"'删' + title\"}]}", null);

        long s = save(source, "{\"title\":\"甲\"}");
        save(source, "{\"title\":\"甲\"}");
        JSONArray rows = ((JSONObject) ok(post("/api/generic/" + target + "/list",
                "{\"page\":1,\"pageSize\":10,\"columns\":[{\"name\":\"title\"},{\"name\":\"note\"}]}"))).getJSONArray("rows");
        assertEquals(1, rows.size());
        assertEquals("来自甲", rows.getJSONObject(0).getString("note"));

        assertEquals(u, rec(s).getJSONObject("ownUser").getLongValue("value"));
        token = (String) ok(login(account, "pw123456"));
        assertEquals(2, ((JSONObject) ok(get("/api/notification/unReadCountType"))).getIntValue("ASSIGN"));

        // 删除时按删除前的记录新建
        token = adminToken;
        ok(delete("/api/generic/delete?ids=" + s));
        rows = ((JSONObject) ok(post("/api/generic/" + target + "/list", "{\"columns\":[{\"name\":\"title\"},{\"name\":\"note\"}]}"))).getJSONArray("rows");
        assertTrue(rows.stream().anyMatch(o -> "甲".equals(((JSONObject) o).getString("note")) && "删甲".equals(((JSONObject) o).getString("title"))), rows.toJSONString());
    }

    @Test
    void notificationToReceiversAndRecipientEmails() throws Exception {
        String e = entityWith("title:text");
        String account = unique("ev");
        long u = user(account, ROOT);
        String mail = unique("boss") + "@test.com";
        // {{title}} in content is replaced with the record's title; one recipient by user ID plus
        // one mail address; timing 5 fires on create and delete.
        executor(e, "NOTIFICATION", 5, "{\"content\":\"新订单 {{title}}\",\"recipient\":[{\"value\":\"" + u + "\",\"label\":\"u\"}],"
                + "\"recipientEmails\":\"" + mail + "\"}", null);
        long id = save(e, "{\"title\":\"A-1\"}");

        token = (String) ok(login(account, "pw123456"));
        JSONObject n = ((JSONArray) ok(get("/api/notification/list?type=SYSTEM&page=1"))).getJSONObject(0);
        assertEquals("系统通知", n.getString("title"));
        assertEquals("新订单 A-1", n.getString("content"));
        assertEquals(String.valueOf(id), n.getString("relateId"));
        // 未配置邮件参数，经 centre 发送
        assertTrue(Files.readAllLines(Path.of("/tmp/linker-centre.log")).stream()
                .anyMatch(l -> l.startsWith("/api/centre/email/send ") && l.contains(mail) && l.contains("新订单 A-1")));

        // 删除时按删除前的记录通知，删除照常完成
        String receiver = token;
        token = adminToken;
        ok(delete("/api/generic/delete?ids=" + id));
        token = receiver;
        JSONArray sent = (JSONArray) ok(get("/api/notification/list?type=SYSTEM&page=1"));
        // Delete sent a second SYSTEM notification, built from the record as it was before
        // deletion, so its content still reads A-1.
        assertEquals(2, sent.size());
        assertEquals("新订单 A-1", sent.getJSONObject(0).getString("content"));
    }

    @Test
    void fieldMatchingWritesAggregatesToMatchedTargets() throws Exception {
        String sum = entityWith("region:text", "total:decimal", "cnt:int");
        String sale = entityWith("region:text", "amount:decimal");
        // fields pairs sale.region with sum.region; each matching sum record receives SUM and
        // COUNT of amount over its region's sales.
        executor(sale, "FIELD_MATCHING", 7, "{\"targetEntity\":\"" + sum + "\",\"fields\":[{\"sourceField\":\"region\",\"targetField\":\"region\"}],"
                + "\"rules\":[{\"sourceField\":\"amount\",\"method\":\"SUM\",\"targetField\":\"total\"},"
                + "{\"sourceField\":\"amount\",\"method\":\"COUNT\",\"targetField\":\"cnt\"}]}", null);
        long north = save(sum, "{\"region\":\"北\"}");
        long south = save(sum, "{\"region\":\"南\"}");
        long a = save(sale, "{\"region\":\"北\",\"amount\":10}");
        long b = save(sale, "{\"region\":\"北\",\"amount\":5}");
        save(sale, "{\"region\":\"南\",\"amount\":3}");
        // North has 10+5=15 from 2 sales, south has 3 from one.
        assertDecimal("15", rec(north).getBigDecimal("total"));
        assertEquals(2, rec(north).getIntValue("cnt"));
        assertDecimal("3", rec(south).getBigDecimal("total"));

        // 改匹配字段：原来和现在匹配的目标都重算
        update(sale, b, "{\"region\":\"南\"}");
        // b moved south: north keeps only a's 10, south has 3+5=8 from 2 sales.
        assertDecimal("10", rec(north).getBigDecimal("total"));
        assertDecimal("8", rec(south).getBigDecimal("total"));
        assertEquals(2, rec(south).getIntValue("cnt"));

        ok(delete("/api/generic/delete?ids=" + a));
        // Deleting a leaves north with no sales, so cnt is recomputed to 0.
        assertEquals(0, rec(north).getIntValue("cnt"));
    }

    @Test
    void notificationToRecipientFieldsOnly() throws Exception {
        String account = unique("ev");
        long u = user(account, ROOT);
        String e = entityWith("title:text", "boss:cite:User");
        // recipientFields names a User reference field, so the notification goes to the user
        // stored in boss on the saved record.
        executor(e, "NOTIFICATION", 1, "{\"content\":\"请处理 {{title}}\",\"recipientFields\":[\"boss\"]}", null);
        save(e, "{\"title\":\"B-2\",\"boss\":" + u + "}");
        token = (String) ok(login(account, "pw123456"));
        assertEquals("请处理 B-2", ((JSONArray) ok(get("/api/notification/list?type=SYSTEM&page=1"))).getJSONObject(0).getString("content"));
    }
}
