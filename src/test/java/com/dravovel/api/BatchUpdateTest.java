/*
 * Tests the batch update endpoint in two modes. VALUES writes one literal into a field for the
 * records a condition matches. SCRIPT evaluates an expression per record for an explicit ID list,
 * here run in the background. The record helper re-reads a record so each step can check which
 * rows changed.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import org.junit.jupiter.api.Test;

/**
 * 批量更新：按条件直接赋值，按选中记录后台执行脚本
 */
class BatchUpdateTest extends LinkerTestBase {

    JSONObject record(long id) throws Exception {
        return (JSONObject) ok(get("/api/generic/get?id=" + id));
    }

    @Test
    void valuesByConditionInlineAndScriptOnIdsInBackground() throws Exception {
        String e = unique("Batch");
        int code = entity(e, null);
        field(code, "qty", "int", null);
        field(code, "note", "text", null);
        long b1 = save(e, "{\"qty\":1}");
        long b2 = save(e, "{\"qty\":2}");
        long b3 = save(e, "{\"qty\":3}");

        // qty GT 1 matches b2 and b3, so b1's note stays null.
        ok(post("/api/batchUpdate/handle", "{\"entity\":\"" + e + "\",\"type\":\"VALUES\",\"field\":\"note\",\"value\":\"批量\","
                + "\"conditionEntry\":{\"type\":\"AND\",\"conditionItems\":[{\"field\":\"qty\",\"operator\":\"GT\",\"value\":1}]}}"));
        assertNull(record(b1).get("note"));
        assertEquals("批量", record(b2).getString("note"));
        assertEquals("批量", record(b3).getString("note"));

        // Only b1 and b2 are listed, so b3 keeps qty 3; each listed record gets its own qty times
        // 10.
        ok(post("/api/batchUpdate/handle", "{\"entity\":\"" + e + "\",\"type\":\"SCRIPT\",\"field\":\"qty\",\"value\":\"qty * 10\","
                + "\"ids\":[\"" + b1 + "\",\"" + b2 + "\"],\"backgroundExecution\":true}"));
        // Background execution returns before the work is done, so the test polls b2 up to 50
        // times at 100 ms (about 5 s) until qty reaches 2*10=20.
        for (int i = 0; i < 50 && record(b2).getIntValue("qty") != 20; i++) {
            Thread.sleep(100);
        }
        assertEquals(10, record(b1).getIntValue("qty"));
        assertEquals(20, record(b2).getIntValue("qty"));
        assertEquals(3, record(b3).getIntValue("qty"));

        // 直接执行时，失败的记录使整个调用报错
        long missing = code * 10000000000000L + 9999999L;
        assertEquals(500, post("/api/batchUpdate/handle", "{\"entity\":\"" + e + "\",\"type\":\"VALUES\",\"field\":\"note\",\"value\":\"x\","
                + "\"ids\":[\"" + missing + "\"]}").getIntValue("code"));
    }
}
