/*
 * Checks script functions in two places: scripts run by the layout field-backfill endpoint against
 * a saved record, and formulas on calculated fields. backfill sends each script to a numbered
 * target field and returns the results. Each script reads the record's own fields by name. The
 * formula tests check that formulas using ref and level give the same result when a later update
 * leaves those fields out. They also check that rounding of decimal values is half-up.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * 脚本函数：经布局字段回填的脚本（以记录字段为变量）和计算字段公式执行
 */
class ScriptFunctionTest extends LinkerTestBase {

    /**
     * Used as the department of the test user.
     */
    static final long ROOT = 10040000000000000L;

    /** 对记录执行一组回填脚本，返回 目标字段 → 结果 */
    private JSONObject backfill(long id, String... scripts) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < scripts.length; i++) {
            // The script at index i writes to target r0, r1 and so on, in order.
            items.add(JSON.parseObject("{\"targetField\":\"r" + i + "\"}").fluentPut("script", scripts[i]));
        }
        JSONObject rule = new JSONObject().fluentPut("items", items);
        return ((JSONObject) ok(post("/api/settings/layout/fieldBackfill?id=" + id, rule))).getJSONObject("mainResult");
    }

    @Test
    void scriptFunctionsInFieldBackfill() throws Exception {
        String e = unique("Scr");
        int code = entity(e, "{\"nameField\":\"title\"}");
        field(code, "title", "text", null);
        field(code, "score", "int", null);
        field(code, "d1", "date", null);
        field(code, "d2", "date", null);
        field(code, "ref", "cite", "{\"cited\":\"" + e + "\"}");
        JSONObject level = (JSONObject) ok(post("/api/metafield/save", "{\"entityCode\":" + code
                + ",\"name\":\"level\",\"label\":\"level\",\"type\":\"radio\",\"dictOptions\":[{\"label\":\"高\"},{\"label\":\"低\"}]}"));
        // The value of the first option, 高.
        long high = level.getJSONArray("dictOptions").getJSONObject(0).getLongValue("value");

        long cited = save(e, "{\"title\":\"被引用\",\"score\":9}");
        long id = save(e, "{\"title\":\"主\",\"score\":3,\"d1\":\"2024-01-31\",\"d2\":\"2024-03-01\",\"level\":" + high + ",\"ref\":" + cited + "}");
        // The record was saved by the admin, so its ownUser value gives the admin's ID for
        // checking caller().
        long admin = ((JSONObject) ok(get("/api/generic/get?id=" + id))).getJSONObject("ownUser").getLongValue("value");

        // 没有脚本时取源字段的值
        JSONObject rule = JSON.parseObject("{\"items\":[{\"sourceField\":\"title\",\"targetField\":\"copy\"}]}");
        assertEquals("主", ((JSONObject) ok(post("/api/settings/layout/fieldBackfill?id=" + id, rule))).getJSONObject("mainResult").getString("copy"));

        JSONObject r = backfill(id,
                "caller()",
                "date_diff(d1, d2, 'day')",
                "date_diff(date_add(d1, 1, 'month'), d2, 'day')",
                "dictValue('" + e + "', 'level', '高')",
                "dictValue('" + e + "', 'level', '无')",
                "seq.get(queryById(ref, 'title'), 'title')",
                "count(query('select title from " + e + " where score > ?', seq.list(5)))");
        assertEquals(admin, r.getLongValue("r0"));
        // From January 31 to March 1, 2024 is 30 days: 29 days in February plus 1.
        assertEquals(30, r.getIntValue("r1"));
        // 1 月 31 日加一个月是 2 月 29 日（2024 闰年）
        assertEquals(1, r.getIntValue("r2"));
        assertEquals(high, r.getJSONObject("r3").getLongValue("value"));
        // 无 is not an option of level, so dictValue gives null.
        assertNull(r.get("r4"));
        assertEquals("被引用", r.getString("r5"));
        // Only the cited record has a score above 5 (9 against 3), so the count is 1.
        assertEquals(1, r.getIntValue("r6"));

        // caller() 是当前调用者
        String account = unique("scr");
        long u = user(account, ROOT, roleWith("{\"" + code + "R\":{\"depth\":4}}"));
        token = (String) ok(login(account, "pw123456"));
        // After login as the new user, the same script returns that user's ID.
        assertEquals(u, backfill(id, "caller()").getLongValue("r0"));

        // 未知的时间单位
        token = adminToken;
        // Posted without ok, so the error response can be inspected: code 500, with the unknown
        // unit in its message.
        JSONObject bad = post("/api/settings/layout/fieldBackfill?id=" + id,
                "{\"items\":[{\"targetField\":\"x\",\"script\":\"date_add(d1, 1, 'fortnight')\"}]}");
        assertEquals(500, bad.getIntValue("code"));
        assertTrue(bad.getString("message").contains("fortnight"), bad.getString("message"));
    }

    @Test
    void formulasKeepTheirResultsOnAnUpdateOfAnotherField() throws Exception {
        String c = unique("FrmC");
        field(entity(c, null), "points", "int", null);
        String e = unique("Frm");
        int code = entity(e, null);
        field(code, "title", "text", null);
        field(code, "ref", "cite", "{\"cited\":\"" + c + "\"}");
        JSONObject level = (JSONObject) ok(post("/api/metafield/save", "{\"entityCode\":" + code
                + ",\"name\":\"level\",\"label\":\"level\",\"type\":\"radio\",\"dictOptions\":[{\"label\":\"Gold\"},{\"label\":\"Silver\"}]}"));
        long gold = level.getJSONArray("dictOptions").getJSONObject(0).getLongValue("value");
        // refPoints reads points from the cited record and multiplies by 10, so 9 gives 90. isGold
        // compares the string forms of Gold's option value and the record's level, giving 1 or 0.
        field(code, "refPoints", "int", "{\"intExtra\":{\"formula\":\"seq.get(queryById({{ref}},'points'),'points')*10\"}}");
        field(code, "isGold", "int", "{\"intExtra\":{\"formula\":\"str(dictValue('" + e + "','level','Gold'))==str({{level}}) ? 1 : 0\"}}");

        long id = save(e, "{\"title\":\"a\",\"ref\":" + save(c, "{\"points\":9}") + ",\"level\":" + gold + "}");
        // 未传的引用、单选字段按库中的 ID 参与计算，结果与新建时相同
        save(e, "{\"" + e + "Id\":" + id + ",\"title\":\"b\"}");
        // The update sent only title, yet both formulas still match the values computed at
        // creation.
        JSONObject record = (JSONObject) ok(get("/api/generic/get?id=" + id));
        assertEquals("b", record.getString("title"));
        assertEquals(90, record.getIntValue("refPoints"));
        assertEquals(1, record.getIntValue("isGold"));
    }

    @Test
    void roundHalfUpInFormulaField() throws Exception {
        String e = unique("Rnd");
        int code = entity(e, null);
        field(code, "price", "decimal", "{\"decimalExtra\":{\"digit\":3}}");
        // price keeps 3 decimal digits, so 1.005 is stored as it is, and the formula field rounds
        // it to 2.
        field(code, "rounded", "decimal", "{\"decimalExtra\":{\"formula\":\"round_half_up({{price}}, 2)\",\"digit\":2}}");
        // 1.005 按双精度舍入会得 1.0，round_half_up 得 1.01
        long id = save(e, "{\"price\":\"1.005\"}");
        JSONObject record = (JSONObject) ok(get("/api/generic/get?id=" + id));
        // compareTo ignores scale, so 1.01 equals 1.010.
        assertEquals(0, new BigDecimal("1.01").compareTo(record.getBigDecimal("rounded")), record.toJSONString());
    }
}
