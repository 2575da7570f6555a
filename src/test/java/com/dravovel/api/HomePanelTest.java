/*
 * Tests the home-panel settings API end to end over HTTP: panel and component ownership, layout
 * updates, and the values generated for number, gauge, bar-diagram and grid components. The
 * fixture builds one customer entity and one sales entity with three records the first time it
 * runs. Every test then reads that same data through `sales`. `generate` and `diagram` wrap the
 * component-generation endpoint, and `numbers` normalises decimal arrays so expected and returned
 * values compare equal regardless of scale. Tests that touch permissions switch `token` to a newly
 * created user and back to `adminToken`.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 首页：面板、组件（数字、仪表盘、统计图、表格列）
 */
class HomePanelTest extends LinkerTestBase {

    /**
     * Name of the sales entity built by the fixture. It is static so it outlives the per-test
     * instances, and a non-null value means the records already exist.
     */
    static String sales;

    /** 销售：Acme 红 10.5 ×1 2024-01-05；Acme 绿 20 ×2 2024-01-20；Bolt 红 5 ×3 2024-02-03 */
    @BeforeEach
    void fixture() throws Exception {
        // JUnit runs this before every test, but the static guard makes the entity and record
        // setup happen only once per run, so all tests share the same three sales.
        if (sales != null) {
            return;
        }
        String cust = unique("HpCust");
        field(entity(cust, "{\"nameField\":\"custName\"}"), "custName", "text", null);
        long acme = save(cust, "{\"custName\":\"Acme\"}");
        long bolt = save(cust, "{\"custName\":\"Bolt\"}");
        String name = unique("HpSale");
        int code = entity(name, null);
        field(code, "cust", "cite", "{\"cited\":\"" + cust + "\"}");
        // The radio field is saved directly rather than through `field` because the dictionary
        // option values are only known from the save response, and the records below need them.
        JSONObject color = (JSONObject) ok(post("/api/metafield/save", JSON.parseObject("{\"entityCode\":" + code
                + ",\"name\":\"color\",\"label\":\"颜色\",\"type\":\"radio\",\"dictOptions\":[{\"label\":\"红\"},{\"label\":\"绿\"}]}")));
        // Options come back in the order they were sent, so index 0 is 红 and index 1 is 绿. The
        // record saves refer to these ids, not to the labels.
        long red = color.getJSONArray("dictOptions").getJSONObject(0).getLongValue("value");
        long green = color.getJSONArray("dictOptions").getJSONObject(1).getLongValue("value");
        field(code, "amount", "decimal", "{\"decimalExtra\":{\"digit\":2}}");
        field(code, "qty", "int", null);
        field(code, "day", "date", null);
        save(name, "{\"cust\":" + acme + ",\"color\":" + red + ",\"amount\":10.5,\"qty\":1,\"day\":\"2024-01-05\"}");
        save(name, "{\"cust\":" + acme + ",\"color\":" + green + ",\"amount\":20,\"qty\":2,\"day\":\"2024-01-20\"}");
        save(name, "{\"cust\":" + bolt + ",\"color\":" + red + ",\"amount\":5,\"qty\":3,\"day\":\"2024-02-03\"}");
        sales = name;
    }

    /**
     * Posts a component definition without saving it and returns the computed result. The source
     * entity is always the fixture's sales entity, and `config` is spliced in as raw JSON.
     */
    Object generate(String type, String config) throws Exception {
        return ok(post("/api/settings/panelComponent/generate",
                "{\"type\":\"" + type + "\",\"sourceEntity\":\"" + sales + "\",\"componentConfig\":" + config + "}"));
    }

    /** 一或两个维度、若干指标的统计图结果 */
    JSONObject diagram(String xFields, String yFields) throws Exception {
        // Every diagram request uses type "bar". `xFields` and `yFields` are comma-joined JSON
        // objects that become the dimension list and the metric list.
        return (JSONObject) generate("bar", "{\"diagram\":{\"xAxis\":{\"fields\":[" + xFields + "]},\"yAxis\":{\"fields\":[" + yFields + "]}}}");
    }

    static List<BigDecimal> numbers(JSONArray array) {
        // `stripTrailingZeros` makes 20, 20.0 and 20.00 compare equal in `List.equals`, so a
        // decimal field with two digits still matches a literal like 20.
        return array.stream().map(o -> new BigDecimal(o.toString()).stripTrailingZeros()).collect(Collectors.toList());
    }

    @Test
    void panelsAndComponentsOwnedOrAppliedToAll() throws Exception {
        String group = unique("grp");
        ok(post("/api/settings/panel/savePanel", "{\"groupName\":\"" + group + "\",\"panelName\":\"mine\"}"));
        ok(post("/api/settings/panel/savePanel", "{\"groupName\":\"" + group + "\",\"panelName\":\"all\",\"applyAll\":true}"));
        JSONArray panels = (JSONArray) ok(get("/api/settings/panel/list?groupName=" + group));
        assertEquals(2, panels.size());
        // Relies on the list returning panels in creation order: "mine" first, then the apply-all
        // "all".
        long panel = panels.getJSONObject(0).getLongValue("panelId");
        long shared = panels.getJSONObject(1).getLongValue("panelId");

        ok(post("/api/settings/panelComponent/save", "{\"type\":\"number\",\"name\":\"合计\",\"sourceEntity\":\"" + sales + "\",\"panelId\":" + panel
                + ",\"componentConfig\":{\"number\":{\"statisticsField\":{\"field\":\"amount\",\"statisticalMethod\":\"sum\"}}}}"));
        JSONObject component = ((JSONArray) ok(get("/api/settings/panel/loadComponents?id=" + panel))).getJSONObject(0);
        assertEquals("合计", component.getString("name"));
        // A component saved without a layout gets a default width of 3. The update below changes
        // it to 6.
        assertEquals(3, component.getJSONObject("componentLayout").getIntValue("w"));
        String componentId = component.getString("componentId");
        // Layout items are keyed by the component id in "i", in the shape of a grid-layout item.
        ok(post("/api/settings/panel/updateLayout", "[{\"i\":\"" + componentId + "\",\"w\":6,\"h\":4,\"x\":1,\"y\":2}]"));
        component = ((JSONArray) ok(get("/api/settings/panel/loadComponents?id=" + panel))).getJSONObject(0);
        assertEquals(6, component.getJSONObject("componentLayout").getIntValue("w"));
        assertEquals("sum", component.getJSONObject("componentConfig").getJSONObject("number").getJSONObject("statisticsField").getString("statisticalMethod"));

        String account = unique("hpu");
        // A fresh non-admin user whose `token` replaces the admin's, so the following requests run
        // with that user's rights.
        user(account, 10040000000000000L);
        token = (String) ok(login(account, "pw123456"));
        panels = (JSONArray) ok(get("/api/settings/panel/list?groupName=" + group));
        // The other user sees only the panel saved with applyAll. It is flagged public to them,
        // and deleting or renaming it, or deleting the admin's component, is refused with code
        // 403.
        assertEquals(1, panels.size());
        assertTrue(panels.getJSONObject(0).getBoolean("publicPanel"));
        assertEquals(403, delete("/api/settings/panel/deletePanel?id=" + shared).getIntValue("code"));
        assertEquals(403, delete("/api/settings/panel/deleteComponent?id=" + componentId).getIntValue("code"));
        assertEquals(403, post("/api/settings/panel/savePanel", "{\"panelId\":" + shared + ",\"groupName\":\"" + group
                + "\",\"panelName\":\"改名\",\"applyAll\":true}").getIntValue("code"));

        token = adminToken;
        // For its owner the shared panel, still at index 1, is not reported as public.
        assertFalse(((JSONArray) ok(get("/api/settings/panel/list?groupName=" + group))).getJSONObject(1).getBoolean("publicPanel"));
        ok(delete("/api/settings/panel/deleteComponent?id=" + componentId));
        assertEquals(0, ((JSONArray) ok(get("/api/settings/panel/loadComponents?id=" + panel))).size());
        // A component saved without sourceEntity or config is accepted. Deleting the panel
        // afterwards must also remove that component, so loadComponents returns an empty array.
        ok(post("/api/settings/panelComponent/save", "{\"type\":\"number\",\"name\":\"n\",\"panelId\":" + panel + "}"));
        ok(delete("/api/settings/panel/deletePanel?id=" + panel));
        assertEquals(0, ((JSONArray) ok(get("/api/settings/panel/loadComponents?id=" + panel))).size());
        assertEquals(List.of("all"), ((JSONArray) ok(get("/api/settings/panel/list?groupName=" + group))).stream()
                .map(o -> ((JSONObject) o).getString("panelName")).collect(Collectors.toList()));
    }

    @Test
    void layoutsOfOtherUsersPanelsAreLeftAlone() throws Exception {
        String group = unique("grp");
        String panel = "{\"groupName\":\"" + group + "\",\"panelName\":\"p\"}";
        ok(post("/api/settings/panel/savePanel", panel));
        long adminPanel = ((JSONArray) ok(get("/api/settings/panel/list?groupName=" + group))).getJSONObject(0).getLongValue("panelId");
        ok(post("/api/settings/panelComponent/save", "{\"type\":\"number\",\"name\":\"n\",\"panelId\":" + adminPanel + "}"));
        String account = unique("hpu");
        user(account, 10040000000000000L);
        token = (String) ok(login(account, "pw123456"));
        ok(post("/api/settings/panel/savePanel", panel));
        long ownPanel = ((JSONArray) ok(get("/api/settings/panel/list?groupName=" + group))).getJSONObject(0).getLongValue("panelId");
        ok(post("/api/settings/panelComponent/save", "{\"type\":\"number\",\"name\":\"n\",\"panelId\":" + ownPanel + "}"));
        String own = ((JSONArray) ok(get("/api/settings/panel/loadComponents?id=" + ownPanel))).getJSONObject(0).getString("componentId");
        String others = ((JSONArray) ok(get("/api/settings/panel/loadComponents?id=" + adminPanel))).getJSONObject(0).getString("componentId");

        // A layout batch mixing the user's own component with the admin's is refused with 403 as a
        // whole request.
        assertEquals(403, post("/api/settings/panel/updateLayout", "[{\"i\":\"" + own + "\",\"w\":6},{\"i\":\"" + others + "\",\"w\":9}]").getIntValue("code"));
        // The admin's component keeps its default width 3 rather than the 9 requested, showing the
        // refused batch wrote nothing to it.
        assertEquals(3, ((JSONArray) ok(get("/api/settings/panel/loadComponents?id=" + adminPanel))).getJSONObject(0)
                .getJSONObject("componentLayout").getIntValue("w"));
    }

    @Test
    void numberAndGauge() throws Exception {
        // Sum of amount over all three sales: 10.5 + 20 + 5 = 35.5. `compareTo` is used so the
        // scale of the returned decimal does not matter.
        assertEquals(0, new BigDecimal("35.5").compareTo(new BigDecimal(generate("number",
                "{\"number\":{\"statisticsField\":{\"field\":\"amount\",\"statisticalMethod\":\"sum\"}}}").toString())));
        JSONObject gauge = (JSONObject) generate("gauge", "{\"gauge\":{\"statisticsField\":{\"field\":\"qty\",\"statisticalMethod\":\"sum\"},"
                + "\"minStatisticsField\":{\"field\":\"qty\",\"statisticalMethod\":\"min\"},\"minValue\":2,\"maxValue\":10}}");
        // Sum of qty is 1 + 2 + 3 = 6. The configured minValue 2 is replaced by the
        // minStatisticsField result, min qty = 1. maxValue 10 is returned as configured.
        assertEquals(List.of(6, 1, 10), List.of(gauge.getIntValue("value"), gauge.getIntValue("minValue"), gauge.getIntValue("maxValue")));
        // An unsupported statistical method such as "median" makes generation fail with code 500.
        assertEquals(500, post("/api/settings/panelComponent/generate", "{\"type\":\"number\",\"sourceEntity\":\"" + sales
                + "\",\"componentConfig\":{\"number\":{\"statisticsField\":{\"field\":\"amount\",\"statisticalMethod\":\"median\"}}}}").getIntValue("code"));
        // 没有符合条件的记录时指标按 0 计（与统计图、列表统计一致）
        gauge = (JSONObject) ok(post("/api/settings/panelComponent/generate", "{\"type\":\"gauge\",\"sourceEntity\":\"" + sales
                + "\",\"condition\":{\"type\":\"AND\",\"conditionItems\":[{\"field\":\"qty\",\"operator\":\"GT\",\"value\":100}]},"
                + "\"componentConfig\":{\"gauge\":{\"statisticsField\":{\"field\":\"qty\",\"statisticalMethod\":\"sum\"},\"minValue\":0,\"maxValue\":10}}}"));
        // No sale has qty over 100, so the sum over an empty set comes back as 0.
        assertEquals(0, gauge.getIntValue("value"));
    }

    @Test
    void diagramsByCitedNameRadioLabelAndMonthWithLimitAndOrder() throws Exception {
        JSONObject result = diagram("{\"field\":\"cust\",\"orderType\":\"desc\"}", "{\"field\":\"amount\",\"statisticalMethod\":\"sum\"}");
        // Descending by customer name puts Bolt before Acme. The data follows the same order: Bolt
        // 5, Acme 10.5 + 20 = 30.5.
        assertEquals(List.of("Bolt", "Acme"), result.getJSONArray("xAxisItems").toJavaList(String.class));
        JSONObject y = result.getJSONArray("yAxisValues").getJSONObject(0);
        // The series name joins the field label and the Chinese name of the method.
        assertEquals("amount-求和", y.getString("name"));
        assertEquals(numbers(JSON.parseArray("[5, 30.5]")), numbers(y.getJSONArray("data")));

        result = diagram("{\"field\":\"color\",\"orderType\":\"asc\",\"limit\":1}", "{\"field\":\"qty\",\"statisticalMethod\":\"count\"}");
        // Counting qty per color gives 红 2 (one Acme sale and one Bolt sale) and 绿 1. Ascending
        // order with limit 1 keeps only 红.
        assertEquals(List.of("红"), result.getJSONArray("xAxisItems").toJavaList(String.class));
        assertEquals(numbers(JSON.parseArray("[2]")), numbers(result.getJSONArray("yAxisValues").getJSONObject(0).getJSONArray("data")));

        // A second dimension turns each of its values into its own series. Day grouped by month
        // gives the x items 2024-01 and 2024-02.
        result = diagram("{\"field\":\"day\",\"groupType\":\"month\",\"orderType\":\"asc\"},{\"field\":\"color\"}",
                "{\"field\":\"amount\",\"statisticalMethod\":\"sum\"}");
        assertEquals(List.of("2024-01", "2024-02"), result.getJSONArray("xAxisItems").toJavaList(String.class));
        JSONArray series = result.getJSONArray("yAxisValues");
        // Series order is not fixed, so the names are sorted before comparing.
        assertEquals(List.of("红", "绿"), series.stream().map(o -> ((JSONObject) o).getString("name")).sorted().collect(Collectors.toList()));
        for (Object o : series) {
            JSONObject s = (JSONObject) o;
            // 红 has 10.5 in January and 5 in February. 绿 has 20 in January and nothing in
            // February, which is filled as 0 so each series has one value per x item.
            assertEquals(numbers(JSON.parseArray("红".equals(s.getString("name")) ? "[10.5, 5]" : "[20, 0]")), numbers(s.getJSONArray("data")));
        }
    }

    @Test
    void diagramsGroupingANonDateFieldAndByThreeDimensions() throws Exception {
        // 非日期字段设了分组方式：按原值分组
        JSONObject result = diagram("{\"field\":\"qty\",\"groupType\":\"month\",\"orderType\":\"asc\"}", "{\"field\":\"amount\",\"statisticalMethod\":\"sum\"}");
        // qty is an int, so the month grouping is ignored and each distinct qty becomes an x item.
        // Their amounts are 10.5, 20 and 5.
        assertEquals(List.of("1", "2", "3"), result.getJSONArray("xAxisItems").toJavaList(String.class));
        assertEquals(numbers(JSON.parseArray("[10.5, 20, 5]")), numbers(result.getJSONArray("yAxisValues").getJSONObject(0).getJSONArray("data")));

        // 三个维度：指标取维度之后的列
        result = diagram("{\"field\":\"cust\",\"orderType\":\"asc\"},{\"field\":\"color\"},{\"field\":\"day\"}", "{\"field\":\"amount\",\"statisticalMethod\":\"sum\"}");
        // With three dimensions the first is the x axis and the second names the series. Each
        // customer and color pair has exactly one sale, so the sums match the two-dimension case:
        // 红 [10.5, 5], 绿 [20, 0].
        assertEquals(List.of("Acme", "Bolt"), result.getJSONArray("xAxisItems").toJavaList(String.class));
        for (Object o : result.getJSONArray("yAxisValues")) {
            JSONObject s = (JSONObject) o;
            assertEquals(numbers(JSON.parseArray("红".equals(s.getString("name")) ? "[10.5, 5]" : "[20, 0]")), numbers(s.getJSONArray("data")));
        }
    }

    @Test
    void gridComponentColumnsFollowMetadata() throws Exception {
        JSONArray columns = (JSONArray) ok(post("/api/settings/panelComponent/getGridComponentColumns", "{\"sourceEntity\":\"" + sales
                + "\",\"componentConfig\":{\"grid\":{\"columns\":[{\"name\":\"amount\",\"label\":\"旧\"},{\"name\":\"nosuch\"}]}}}"));
        // The unknown column "nosuch" is dropped. The stale label "旧" is replaced by the field's
        // metadata label, and the type is taken from metadata too.
        assertEquals(1, columns.size());
        assertEquals("amount", columns.getJSONObject(0).getString("label"));
        assertEquals("decimal", columns.getJSONObject(0).getString("type"));
        // An empty column list is rejected with code 500.
        assertEquals(500, post("/api/settings/panelComponent/getGridComponentColumns", "{\"sourceEntity\":\"" + sales
                + "\",\"componentConfig\":{\"grid\":{\"columns\":[]}}}").getIntValue("code"));
    }
}
