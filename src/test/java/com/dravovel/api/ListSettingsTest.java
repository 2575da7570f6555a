/*
 * Tests the list settings APIs for one order entity that cites a customer entity: grid column
 * display, saved grid conditions and who may delete them, quick search fields and conditions,
 * statistics fields, custom condition fields across the cited table, and the THISDEPT operator.
 * The fixture runs once per run and creates three orders: 一 for Acme with 1000.5, 二 for Bo'lt with
 * 20, and 三 for Bo'lt with 3. Tests read them back through `titles`, which lists orders under a
 * condition and collects their titles. The permission tests log in a new non-admin user through
 * `token` and then return to `adminToken`.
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

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 列表设置：列显示、列表条件、快速查询、统计字段、自定义条件字段，以及 THISDEPT 条件
 */
class ListSettingsTest extends LinkerTestBase {

    /**
     * Both entity names are static. The guard checks `order`, which is set last, so a run that
     * stops midway rebuilds everything.
     */
    static String cust;
    static String order;

    /** 客户 Acme(1级)、Bo'lt(2级)；订单 一→Acme 1000.5、二→Bo'lt 20、三→Bo'lt 3 */
    @BeforeEach
    void fixture() throws Exception {
        if (order != null) {
            return;
        }
        cust = unique("LsCust");
        int custCode = entity(cust, "{\"nameField\":\"custName\"}");
        field(custCode, "custName", "text", null);
        field(custCode, "level", "int", null);
        long acme = save(cust, "{\"custName\":\"Acme\",\"level\":1}");
        // The apostrophe in "Bo'lt" means name searches must handle a quote character inside the
        // value.
        long bolt = save(cust, "{\"custName\":\"Bo'lt\",\"level\":2}");
        String name = unique("LsOrder");
        int code = entity(name, "{\"nameField\":\"title\"}");
        field(code, "title", "text", null);
        field(code, "customer", "cite", "{\"cited\":\"" + cust + "\"}");
        field(code, "amount", "decimal", "{\"decimalExtra\":{\"digit\":2}}");
        save(name, "{\"title\":\"一\",\"customer\":" + acme + ",\"amount\":1000.5}");
        save(name, "{\"title\":\"二\",\"customer\":" + bolt + ",\"amount\":20}");
        save(name, "{\"title\":\"三\",\"customer\":" + bolt + ",\"amount\":3}");
        order = name;
    }

    /** 按条件列出订单标题 */
    Set<String> titles(Object conditionEntry) throws Exception {
        JSONObject param = JSON.parseObject("{\"columns\":[{\"name\":\"title\"},{\"name\":\"customer\"}]}");
        // Accepts either a JSON string, as produced by `and`, or an already parsed object such as
        // one returned by the API.
        param.put("conditionEntry", conditionEntry instanceof String ? JSON.parseObject((String) conditionEntry) : conditionEntry);
        return ((JSONObject) ok(post("/api/generic/" + order + "/list", param))).getJSONArray("rows").stream()
                .map(o -> ((JSONObject) o).getString("title")).collect(Collectors.toSet());
    }

    static String and(String item) {
        return "{\"type\":\"AND\",\"conditionItems\":[" + item + "]}";
    }

    /**
     * Pulls one string property from each object of a JSONArray. `array` is typed Object so
     * `ok(...)` results can be passed without a cast.
     */
    static List<String> keys(Object array, String key) {
        return ((JSONArray) array).stream().map(o -> ((JSONObject) o).getString(key)).collect(Collectors.toList());
    }

    @Test
    void gridColumnsDefaultToAllFieldsThenSavedOnesRefreshedFromMetadata() throws Exception {
        JSONArray columns = (JSONArray) ok(get("/api/settings/gridcolumns/get?entityName=" + order));
        // With nothing saved, the defaults include every custom field and system fields such as
        // createdBy and ownDept. A cite column defaults to width 150.
        assertTrue(keys(columns, "name").containsAll(List.of("title", "customer", "amount", "createdBy", "ownDept")), columns.toJSONString());
        JSONObject customer = columns.stream().map(o -> (JSONObject) o).filter(o -> "customer".equals(o.getString("name"))).findFirst().orElseThrow();
        assertEquals("cite", customer.getString("type"));
        assertEquals(150, customer.getIntValue("width"));

        String url = "/api/settings/gridcolumns/save?entityName=" + order;
        ok(post(url, "[{\"name\":\"title\",\"width\":50},{\"name\":\"amount\",\"label\":\"旧名\",\"type\":\"text\",\"width\":80},{\"name\":\"gone\"}]"));
        // The second save replaces the first, so title disappears. The unknown "gone" column is
        // dropped.
        ok(post(url, "[{\"name\":\"amount\",\"label\":\"旧名\",\"type\":\"text\",\"width\":80},{\"name\":\"gone\"}]"));
        columns = (JSONArray) ok(get("/api/settings/gridcolumns/get?entityName=" + order));
        assertEquals(1, columns.size(), columns.toJSONString());
        // Saved label and type are refreshed from field metadata, replacing "旧名" and "text". The
        // saved width of 80 is kept.
        assertEquals("amount", columns.getJSONObject(0).getString("label"));
        assertEquals("decimal", columns.getJSONObject(0).getString("type"));
        assertEquals(80, columns.getJSONObject(0).getIntValue("width"));
    }

    @Test
    void gridConditionsAreOwnAndOnlyOwnerOrAdminDeletes() throws Exception {
        String url = "/api/settings/gridConditions/list?entityName=" + order;
        ok(post("/api/settings/gridConditions/save", "{\"entityName\":\"" + order + "\",\"conditionName\":\"c1\",\"conditionEntry\":"
                + and("{\"field\":\"title\",\"operator\":\"EQ\",\"value\":\"一\"}") + "}"));
        JSONObject saved = ((JSONArray) ok(post(url, null))).getJSONObject(0);
        long adminCondition = saved.getLongValue("gridConditionsId");
        assertEquals(Set.of("一"), titles(saved.getJSONObject("conditionEntry")));
        saved.put("conditionName", "c2");
        // Saving the listed object, which still carries its gridConditionsId, renames it instead
        // of adding a second condition.
        ok(post("/api/settings/gridConditions/save", saved));
        assertEquals(List.of("c2"), keys(ok(post(url, null)), "conditionName"));

        String account = unique("lsu");
        user(account, 10040000000000000L);
        token = (String) ok(login(account, "pw123456"));
        // The list shows only the caller's own conditions, so the new user sees none and may not
        // delete the admin's condition.
        assertEquals(0, ((JSONArray) ok(post(url, null))).size());
        assertEquals(403, delete("/api/settings/gridConditions/delete?id=" + adminCondition).getIntValue("code"));
        ok(post("/api/settings/gridConditions/save", "{\"entityName\":\"" + order + "\",\"conditionName\":\"mine\"}"));
        long userCondition = ((JSONArray) ok(post(url, null))).getJSONObject(0).getLongValue("gridConditionsId");

        token = adminToken;
        // The admin can delete another user's condition as well as its own.
        ok(delete("/api/settings/gridConditions/delete?id=" + userCondition));
        ok(delete("/api/settings/gridConditions/delete?id=" + adminCondition));
        assertEquals(0, ((JSONArray) ok(post(url, null))).size());
    }

    @Test
    void quickSearchFieldsAndConditionFindByCitedName() throws Exception {
        // By default only the name field, title, is searched. Saving drops the unknown "nosuch"
        // and keeps the given order.
        assertEquals(List.of("title"), keys(ok(get("/api/settings/quickSearch/getFields?entityName=" + order)), "key"));
        ok(post("/api/settings/quickSearch/save?entityName=" + order + "&fields=title,customer,nosuch", null));
        assertEquals(List.of("title", "customer"), keys(ok(get("/api/settings/quickSearch/getFields?entityName=" + order)), "key"));

        JSONObject condition = (JSONObject) ok(get("/api/settings/quickSearch/getQuickSearchCondition?entityName=" + order + "&value=lt"));
        assertEquals("OR", condition.getString("type"));
        // The terms are ORed. The cite field appears as "&customer", which matches the cited
        // customer's name: "lt" hits Bo'lt and so finds 二 and 三.
        assertEquals(List.of("title", "&customer"), keys(condition.getJSONArray("conditionItems"), "field"));
        assertEquals(Set.of("二", "三"), titles(condition));
        condition = (JSONObject) ok(get("/api/settings/quickSearch/getQuickSearchCondition?entityName=" + order + "&value="));
        // An empty search value yields a condition with no items.
        assertNull(condition.get("conditionItems"));
    }

    @Test
    void statisticsFieldsSumAndMaxOverConditionUnknownFunctionRefused() throws Exception {
        String entityParam = "?entityName=" + order;
        assertEquals(0, ((JSONArray) ok(get("/api/settings/gridStatisticsFields/get" + entityParam))).size());
        ok(post("/api/settings/gridStatisticsFields/save" + entityParam, "[{\"fieldName\":\"amount\",\"fun\":\"sum\"},{\"fieldName\":\"amount\",\"fun\":\"max\"}]"));
        assertEquals(List.of("sum", "max"), keys(ok(get("/api/settings/gridStatisticsFields/get" + entityParam)), "fun"));

        JSONArray result = (JSONArray) ok(post("/api/settings/gridStatisticsFields/getResult" + entityParam,
                and("{\"field\":\"amount\",\"operator\":\"GT\",\"value\":10}")));
        // amount over 10 keeps 1000.5 and 20, giving sum 1020.5 and max 1000.5. Results come back
        // as thousands-separated strings in the saved order.
        assertEquals(List.of("1,020.5", "1,000.5"), keys(result, "value"));
        assertEquals(List.of("求和", "最大"), keys(result, "statisticsFun"));
        assertEquals("amount", result.getJSONObject(0).getString("fieldLabel"));

        // An unknown function name is accepted on save, but computing the results then fails with
        // code 500.
        ok(post("/api/settings/gridStatisticsFields/save" + entityParam, "[{\"fieldName\":\"amount\",\"fun\":\"sleep\"}]"));
        assertEquals(500, post("/api/settings/gridStatisticsFields/getResult" + entityParam, null).getIntValue("code"));
    }

    @Test
    void customConditionFieldsCrossTableAndUsedInCondition() throws Exception {
        List<String> own = keys(ok(post("/api/settings/customConditions/getFields?entityName=" + order + "&crossTable=false", null)), "name");
        assertTrue(own.contains("customer"));
        // With crossTable=false only the entity's own fields are listed, with no dotted paths.
        assertFalse(own.stream().anyMatch(n -> n.contains(".")), own.toString());
        JSONArray all = (JSONArray) ok(post("/api/settings/customConditions/getFields?entityName=" + order, null));
        JSONObject level = all.stream().map(o -> (JSONObject) o).filter(o -> "customer.level".equals(o.getString("name"))).findFirst().orElseThrow();
        assertEquals("customer.level", level.getString("label"));
        // The cross-table field customer.level filters orders by their customer's level. Only
        // Bo'lt has a level above 1, so 二 and 三 match.
        assertEquals(Set.of("二", "三"), titles(and("{\"field\":\"customer.level\",\"operator\":\"GT\",\"value\":1}")));
    }

    /** issue 8：THISDEPT 按当前用户的部门过滤 */
    @Test
    void thisDeptConditionFindsCurrentUsersDeptRecordsOnly() throws Exception {
        // The new department's parent is the same id that the test users are created with.
        long dept = save("Dept", "{\"deptName\":\"" + unique("部门") + "\",\"parentDept\":10040000000000000}");
        save(order, "{\"title\":\"部门单\",\"ownDept\":" + dept + "}");
        String thisDept = and("{\"field\":\"ownDept\",\"operator\":\"THISDEPT\"}");
        // For the admin, THISDEPT returns the fixture orders but not 部门单, which belongs to the new
        // department.
        assertEquals(Set.of("一", "二", "三"), titles(thisDept));

        String account = unique("lsd");
        // A user placed in the new department sees only 部门单 under the same condition.
        user(account, dept, 10050000000000000L);
        token = (String) ok(login(account, "pw123456"));
        assertEquals(Set.of("部门单"), titles(thisDept));
    }
}
