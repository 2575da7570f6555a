/*
 * Checks the condition language of the generic list endpoint against one shared fixture. The
 * fixture has a customer entity with two records, and a query entity whose three records cite
 * those customers through a cite field and a cite_list field; the query entity also has
 * dictionary, checkbox, bool, decimal, date and datetime fields. The @BeforeEach method builds
 * this fixture once and keeps the names and IDs in static fields. Each test then sends condition
 * items through titles or rows, which post them to /api/generic/{entity}/list. Results are
 * compared as sorted title sets, so row order does not matter.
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
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 实体查询语言（经列表条件）：cite.field 条件、&amp;cite 显示名条件、多引用 json_contains、原生 {…} 日期条件；
 * 按字段类型的值转换与显示名
 */
class QueryLanguageTest extends LinkerTestBase {

    /**
     * These fields are static because JUnit makes a new instance for each test, and the fixture
     * must outlive it; instance fields would be reset before every test.
     */
    static String cust;
    static String q;
    static long c1;
    static long c2;
    static long red;
    static long green;
    static long r1;

    /** 客户（甲、乙，ID 相邻）与引用它们的三条记录：一→甲、二→乙、三→乙，标签 一[甲] 二[乙] 三[甲,乙] */
    @BeforeEach
    void fixture() throws Exception {
        // q is assigned only after every save has succeeded. If a run fails partway, the next test
        // finds q still null and builds the whole fixture again.
        if (q != null) {
            return;
        }
        cust = unique("Cust");
        int custCode = entity(cust, "{\"nameField\":\"custName\"}");
        field(custCode, "custName", "text", null);
        field(custCode, "level", "int", null);
        c1 = save(cust, "{\"custName\":\"甲公司\",\"level\":1}");
        c2 = save(cust, "{\"custName\":\"乙公司\",\"level\":2}");

        String name = unique("Qry");
        int code = entity(name, "{\"nameField\":\"title\"}");
        field(code, "title", "text", null);
        field(code, "customer", "cite", "{\"cited\":\"" + cust + "\"}");
        field(code, "tags", "cite_list", "{\"cites\":[\"" + cust + "\"]}");
        // This radio field is saved directly so that its dictOptions can be given. The server
        // assigns each option's value, which is read back in option order: 红 is first and 绿 is
        // second.
        JSONObject color = (JSONObject) ok(post("/api/metafield/save", JSON.parseObject("{\"entityCode\":" + code
                + ",\"name\":\"color\",\"label\":\"颜色\",\"type\":\"radio\",\"dictOptions\":[{\"label\":\"红\"},{\"label\":\"绿\"}]}")));
        red = color.getJSONArray("dictOptions").getJSONObject(0).getLongValue("value");
        green = color.getJSONArray("dictOptions").getJSONObject(1).getLongValue("value");
        field(code, "flags", "checkbox", "{\"options\":[\"x\",\"y\"]}");
        field(code, "done", "bool", null);
        field(code, "amount", "decimal", null);
        field(code, "day", "date", null);
        field(code, "at", "datetime", null);
        field(code, "n", "int", null);

        // The records give the same kinds of value in different shapes. A cite is given as an
        // object, a number or a numeric string; dict values, flags, done and n vary in the same
        // way. The tests below check the form each one is stored in. The label 随便 is not kept,
        // because the record reads back the customer's own name.
        r1 = save(name, "{\"title\":\"一\",\"customer\":{\"value\":" + c1 + ",\"label\":\"随便\"},\"tags\":[" + c1 + "],\"color\":" + red
                + ",\"flags\":[\"x\",\"y\"],\"done\":true,\"amount\":\"12.30\",\"day\":\"2024-05-06\",\"at\":\"2024-05-06 07:08:09\",\"n\":\"42\"}");
        save(name, "{\"title\":\"二\",\"customer\":" + c2 + ",\"tags\":[{\"value\":" + c2 + ",\"label\":\"乙\"}],\"color\":{\"value\":" + green
                + "},\"flags\":\"y\",\"done\":0}");
        save(name, "{\"title\":\"三\",\"customer\":\"" + c2 + "\",\"tags\":[\"" + c1 + "\",\"" + c2 + "\"],\"done\":\"false\"}");
        q = name;
    }

    /** 按条件列出，返回标题集合 */
    Set<String> titles(String conditionItems) throws Exception {
        // Wraps the comma-joined items in an AND entry. Collecting into a TreeSet gives a sorted
        // set without duplicates, which can be compared with Set.of.
        return rows("{\"type\":\"AND\",\"conditionItems\":[" + conditionItems + "]}").stream()
                .map(o -> ((JSONObject) o).getString("title")).collect(Collectors.toCollection(TreeSet::new));
    }

    JSONArray rows(String conditionEntry) throws Exception {
        JSONObject param = JSON.parseObject("{\"columns\":[{\"name\":\"title\"},{\"name\":\"customer\"},{\"name\":\"tags\"},{\"name\":\"color\"}]}");
        // A null argument sends no condition, so rows(null) lists every fixture record.
        param.put("conditionEntry", conditionEntry == null ? null : JSON.parseObject(conditionEntry));
        return ((JSONObject) ok(post("/api/generic/" + q + "/list", param))).getJSONArray("rows");
    }

    @Test
    void valuesRoundTripByTypeAndListsShowLabels() throws Exception {
        // Record 一 reads back its cite labels from custName and its radio as 红. The decimal is
        // compared with compareTo, so 12.30 equals 12.3. The date widens to midnight, and the
        // string "42" comes back as the integer 42.
        JSONObject record = (JSONObject) ok(get("/api/generic/get?id=" + r1));
        assertEquals(c1, record.getJSONObject("customer").getLongValue("value"));
        assertEquals("甲公司", record.getJSONObject("customer").getString("label"));
        assertEquals("甲公司", record.getJSONArray("tags").getJSONObject(0).getString("label"));
        assertEquals("红", record.getJSONObject("color").getString("label"));
        assertEquals(JSON.parseArray("[\"x\",\"y\"]"), record.getJSONArray("flags"));
        assertEquals(Boolean.TRUE, record.getBoolean("done"));
        assertEquals(0, new BigDecimal("12.3").compareTo(record.getBigDecimal("amount")));
        assertEquals("2024-05-06 00:00:00", record.getString("day"));
        assertEquals(42, record.get("n"));
        assertEquals("2024-05-06 07:08:09", record.getString("at"));

        Map<String, JSONObject> byTitle = rows(null).stream().map(o -> (JSONObject) o)
                .collect(Collectors.toMap(o -> o.getString("title"), o -> o));
        JSONObject two = byTitle.get("二");
        assertEquals("乙公司", two.getJSONObject("customer").getString("label"));
        assertEquals(c2, two.getJSONArray("tags").getJSONObject(0).getLongValue("value"));
        assertEquals("绿", two.getJSONObject("color").getString("label"));
        assertEquals(2, byTitle.get("三").getJSONArray("tags").size());
        // Record 三 saved no color, so the key is absent from its row.
        assertNull(byTitle.get("三").get("color"));
        // Each row carries its own ID under {entity}Id as an object with a value. Record 二 is
        // reloaded to check that "y" became ["y"] and that 0 became false.
        long two2 = two.getJSONObject(q + "Id").getLongValue("value");
        JSONObject stored = (JSONObject) ok(get("/api/generic/get?id=" + two2));
        assertEquals(JSON.parseArray("[\"y\"]"), stored.getJSONArray("flags"));
        assertEquals(Boolean.FALSE, stored.getBoolean("done"));
    }

    @Test
    void citeFieldConditionUsesNamesFromCustomConditions() throws Exception {
        JSONArray fields = (JSONArray) ok(post("/api/settings/customConditions/getFields?entityName=" + q, null));
        assertTrue(fields.stream().anyMatch(f -> "customer.level".equals(((JSONObject) f).getString("name"))));
        // customer.level reaches through the cite. Level 2 belongs to 乙公司, which is cited by 二 and
        // 三. Only 一 cites a customer whose name contains 甲.
        assertEquals(Set.of("二", "三"), titles("{\"field\":\"customer.level\",\"operator\":\"EQ\",\"value\":2}"));
        assertEquals(Set.of("一"), titles("{\"field\":\"customer.custName\",\"operator\":\"CONTAIN\",\"value\":\"甲\"}"));
    }

    @Test
    void citeLabelConditionAsQuickSearchBuildsIt() throws Exception {
        ok(post("/api/settings/quickSearch/save?entityName=" + q + "&fields=title,customer", null));
        JSONObject condition = (JSONObject) ok(get("/api/settings/quickSearch/getQuickSearchCondition?entityName=" + q + "&value=乙"));
        // A quick search on customer must produce an &customer item, which matches the cited
        // record's display name. Searching 乙 finds the two records that cite 乙公司.
        assertTrue(condition.getJSONArray("conditionItems").stream().anyMatch(i -> "&customer".equals(((JSONObject) i).getString("field"))));
        assertEquals(2, rows(condition.toJSONString()).size());
        condition = (JSONObject) ok(get("/api/settings/quickSearch/getQuickSearchCondition?entityName=" + q + "&value=三"));
        assertEquals("三", rows(condition.toJSONString()).getJSONObject(0).getString("title"));
    }

    @Test
    void citeListEqualsMatchesContainedIds() throws Exception {
        // For a cite_list, EQ keeps records whose list holds every given ID. [c2] gives 二 and 三,
        // an object wrapping c1 gives 一 and 三, and both IDs give only 三. NEQ [c1] gives 二, the
        // only record without c1.
        assertEquals(Set.of("二", "三"), titles("{\"field\":\"tags\",\"operator\":\"EQ\",\"value\":[" + c2 + "]}"));
        assertEquals(Set.of("一", "三"), titles("{\"field\":\"tags\",\"operator\":\"EQ\",\"value\":[{\"value\":" + c1 + ",\"label\":\"甲\"}]}"));
        assertEquals(Set.of("三"), titles("{\"field\":\"tags\",\"operator\":\"EQ\",\"value\":[" + c1 + "," + c2 + "]}"));
        assertEquals(Set.of("二"), titles("{\"field\":\"tags\",\"operator\":\"NEQ\",\"value\":[" + c1 + "]}"));
    }

    @Test
    void quotedValuesAndNotEqualListInsideAnAndGroup() throws Exception {
        // The apostrophe must be matched as a literal. EQ finds nothing and NEQ keeps all three.
        // CONTAIN with ' returns an empty result rather than an error.
        assertEquals(Set.of(), titles("{\"field\":\"title\",\"operator\":\"EQ\",\"value\":\"O'Brien\"}"));
        assertEquals(Set.of("一", "二", "三"), titles("{\"field\":\"title\",\"operator\":\"NEQ\",\"value\":\"O'Brien\"}"));
        assertEquals(Set.of(), titles("{\"field\":\"title\",\"operator\":\"CONTAIN\",\"value\":\"'\"}"));
        // 列表字段的不等于与同组的其他条件同时成立
        String notC1 = "{\"field\":\"tags\",\"operator\":\"NEQ\",\"value\":[" + c1 + "]},";
        // Inside one AND group, both conditions must hold. Only 二 lacks c1 and has title 二, and 一
        // holds c1, so pairing with 一 gives nothing.
        assertEquals(Set.of("二"), titles(notC1 + "{\"field\":\"title\",\"operator\":\"EQ\",\"value\":\"二\"}"));
        assertEquals(Set.of(), titles(notC1 + "{\"field\":\"title\",\"operator\":\"EQ\",\"value\":\"一\"}"));
    }

    @Test
    void nativeDateConditions() throws Exception {
        assertEquals(Set.of("一", "二", "三"), titles("{\"field\":\"createdTime\",\"operator\":\"TODAY\"}"));
        assertEquals(Set.of("一", "二", "三"), titles("{\"field\":\"createdTime\",\"operator\":\"THISMONTH\"}"));
        assertEquals(Set.of(), titles("{\"field\":\"createdTime\",\"operator\":\"LASTYEAR\"}"));
        // day is set only on 一, so NNIL alone keeps just 一. RECENTLYYEAR 10 must also accept its
        // datetime.
        assertEquals(Set.of("一"), titles("{\"field\":\"day\",\"operator\":\"NNIL\"},{\"field\":\"at\",\"operator\":\"RECENTLYYEAR\",\"value\":10}"));
    }
}
