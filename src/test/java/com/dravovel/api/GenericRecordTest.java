/*
 * Tests the generic record API end to end: save, get, view, baseInfo, name lookup and quick
 * search. It also covers main-detail saves, list paging and filtering, deletion, formula fields,
 * serial numbers and the asynchronous update log. rec attaches the @metaentity name that direct
 * posts to /api/generic/save need. list builds a list query from a comma-separated column string.
 * Each test creates its own uniquely named entity through the base class, so the records of one
 * test don't appear in another.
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

import java.math.BigDecimal;
import java.time.Year;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * 通用记录：保存（含明细）、读取、视图、所属信息、列表、删除，默认值、计算字段、序列号、更新日志
 */
class GenericRecordTest extends LinkerTestBase {

    /** 带 @metaentity 的记录 JSON */
    static JSONObject rec(String entity, String json) {
        JSONObject data = JSON.parseObject(json);
        data.put("@metaentity", JSON.parseObject("{\"name\":\"" + entity + "\"}"));
        return data;
    }

    /** 列表查询，返回 Page（rows、total） */
    JSONObject list(String entity, String columns, String queryParamJson) throws Exception {
        // columns is always set from the comma list, so 'content,entityName' gives two column
        // objects; queryParamJson supplies page, pageSize, sort and conditionEntry.
        JSONObject param = JSON.parseObject(queryParamJson);
        JSONArray cols = new JSONArray();
        for (String c : columns.split(",")) {
            cols.add(JSON.parseObject("{\"name\":\"" + c + "\"}"));
        }
        param.put("columns", cols);
        return (JSONObject) ok(post("/api/generic/" + entity + "/list", param));
    }

    @Test
    void saveGetViewBaseInfoNameAndDefaults() throws Exception {
        String e = unique("Rec");
        int code = entity(e, "{\"nameField\":\"title\"}");
        field(code, "title", "text", null);
        long id = save(e, "{\"title\":\"苹果订单\"}");

        JSONObject record = (JSONObject) ok(get("/api/generic/get?id=" + id));
        assertEquals("苹果订单", record.getString("title"));
        JSONObject createdBy = record.getJSONObject("createdBy");
        assertEquals("管理员", createdBy.getString("label"));
        assertEquals(createdBy.getLong("value"), record.getJSONObject("ownUser").getLong("value"));
        // With no owner given, a new record belongs to the saving admin and to department
        // 10040000000000000, named 总公司 in baseInfo below.
        assertEquals(10040000000000000L, record.getJSONObject("ownDept").getLongValue("value"));
        assertNotNull(record.get("createdTime"));
        assertNotNull(record.get("updatedTime"));

        assertEquals("苹果订单", ((JSONArray) ok(get("/api/generic/getRecordName?ids=" + id))).getString(0));
        // quickSearch matches part of the name field and returns value/label pairs; 香蕉 matches
        // nothing.
        JSONArray found = (JSONArray) ok(get("/api/generic/" + e + "/quickSearch?q=苹果"));
        assertEquals(1, found.size());
        assertEquals(id, found.getJSONObject(0).getLongValue("value"));
        assertEquals(0, ((JSONArray) ok(get("/api/generic/" + e + "/quickSearch?q=香蕉"))).size());

        JSONObject view = (JSONObject) ok(get("/api/generic/view?id=" + id));
        assertEquals(e, view.getJSONObject("entityInfo").getString("name"));
        assertEquals("苹果订单", view.getJSONObject("record").getString("title"));

        JSONObject baseInfo = (JSONObject) ok(get("/api/generic/baseInfo?id=" + id));
        assertEquals("苹果订单", baseInfo.getString("title"));
        assertEquals("管理员", baseInfo.getJSONObject("ownInfo").getString("ownUserName"));
        assertEquals("总公司", baseInfo.getJSONObject("ownInfo").getString("ownDeptName"));
        assertEquals(10040000000000000L, baseInfo.getJSONObject("ownInfo").getLongValue("ownDeptId"));
    }

    @Test
    void getOfAMissingDetailRecordIsNotFound() throws Exception {
        String main = unique("Gm");
        entity(main, null);
        int detail = entity(unique("GmLine"), "{\"mainEntity\":\"" + main + "\"}");
        // An ID built from the detail entity's code that no record has; get answers 404 rather
        // than an error.
        assertEquals(404, get("/api/generic/get?id=" + (detail * 10_000_000_000_000L + 999)).getIntValue("code"));
    }

    @Test
    void formulaFieldsSerialNumbersAndUpdateLog() throws Exception {
        String e = unique("Calc");
        int code = entity(e, null);
        field(code, "qty", "int", null);
        field(code, "price", "decimal", null);
        // total is price*qty with 2 digits, doubled is qty*2, and sn fills the year and a
        // three-digit counter that steps by 1.
        field(code, "total", "decimal", "{\"decimalExtra\":{\"formula\":\"{{price}}*{{qty}}\",\"digit\":2}}");
        field(code, "doubled", "int", "{\"intExtra\":{\"formula\":\"{{qty}}*2\"}}");
        field(code, "sn", "serialnumber", "{\"serialNumberExtra\":{\"formula\":\"SN-{yyyy}-{000}\",\"step\":1}}");
        field(code, "buyer", "cite", "{\"cited\":\"User\"}");
        field(code, "watchers", "cite_list", "{\"cites\":[\"User\"]}");

        // qty 3 and price 2.5 give total 7.5, doubled 6 and sn ending 001; the next record gets
        // 002.
        long id = save(e, "{\"qty\":3,\"price\":\"2.5\"}");
        JSONObject record = (JSONObject) ok(get("/api/generic/get?id=" + id));
        assertEquals(0, new BigDecimal("7.5").compareTo(record.getBigDecimal("total")), record.toJSONString());
        assertEquals(6, record.getIntValue("doubled"));
        assertEquals("SN-" + Year.now() + "-001", record.getString("sn"));
        long admin = record.getJSONObject("createdBy").getLongValue("value");
        long second = save(e, "{\"qty\":1,\"price\":1}");
        assertEquals("SN-" + Year.now() + "-002", ((JSONObject) ok(get("/api/generic/get?id=" + second))).getString("sn"));

        // 只改单价：总价用库中的数量重算，序列号不变
        ok(post("/api/generic/save", rec(e, "{\"" + e + "Id\":" + id + ",\"price\":4,\"buyer\":" + admin + ",\"watchers\":[" + admin + "]}")));
        record = (JSONObject) ok(get("/api/generic/get?id=" + id));
        // The saved qty 3 is used with the new price 4: total 4*3=12.
        assertEquals(0, new BigDecimal("12").compareTo(record.getBigDecimal("total")), record.toJSONString());
        assertEquals(3, record.getIntValue("qty"));
        assertEquals("SN-" + Year.now() + "-001", record.getString("sn"));

        // 更新日志经 Redis 队列异步写入
        JSONArray rows = new JSONArray();
        for (int i = 0; i < 50 && rows.isEmpty(); i++) {
            Thread.sleep(100);
            rows = list("RecordUpdateLog", "content,entityName",
                    "{\"conditionEntry\":{\"type\":\"AND\",\"conditionItems\":[{\"field\":\"recordId\",\"operator\":\"EQ\",\"value\":\"" + id + "\"}]}}")
                    .getJSONArray("rows");
        }
        // The single update writes one log row; its content is a JSON array with one item per
        // changed field, giving old and new value.
        assertEquals(1, rows.size());
        assertEquals(e, rows.getJSONObject(0).getString("entityName"));
        JSONArray items = JSON.parseArray(rows.getJSONObject(0).getString("content"));
        // toMap throws on a duplicate fieldName, so this also checks that each field appears once.
        Map<String, JSONObject> byField = items.stream().map(o -> (JSONObject) o).collect(Collectors.toMap(o -> o.getString("fieldName"), o -> o));
        assertEquals("2.5", byField.get("price").getString("oldValue"));
        assertEquals("4", byField.get("price").getString("newValue"));
        assertEquals("12", byField.get("total").getString("newValue"));
        assertNull(byField.get("buyer").get("oldValue"));
        // Reference values are logged as id(label); buyer was empty before, so oldValue is null.
        assertEquals(admin + "(管理员)", byField.get("buyer").getString("newValue"));
        assertEquals(admin + "(管理员)", byField.get("watchers").getString("newValue"));
    }

    @Test
    void saveWithDetailsReplacesAndDeletesDetails() throws Exception {
        String main = unique("Main");
        int mainCode = entity(main, "{\"nameField\":\"title\"}");
        field(mainCode, "title", "text", null);
        String detail = unique("Line");
        field(entity(detail, "{\"mainEntity\":\"" + main + "\"}"), "item", "text", null);

        JSONObject data = rec(main, "{\"title\":\"主记录\"}");
        // Each detail record carries its own @metaentity and is saved with the main record through
        // DETAILS.
        data.put("DETAILS", JSON.parseArray("[" + rec(detail, "{\"item\":\"a\"}") + "," + rec(detail, "{\"item\":\"b\"}") + "]"));
        long id = ((JSONObject) ok(post("/api/generic/save", data))).getLongValue("value");
        String detailsUrl = "/api/generic/detailRecords?mainId=" + id + "&detailEntityName=" + detail;
        JSONArray details = (JSONArray) ok(get(detailsUrl));
        assertEquals(2, details.size());
        // Each detail's mainId points back to the main record, labelled with its title name field.
        assertEquals(id, details.getJSONObject(0).getJSONObject("mainId").getLongValue("value"));
        assertEquals("主记录", details.getJSONObject(0).getJSONObject("mainId").getString("label"));

        // 明细记录没有视图和所属信息
        long detailId = details.getJSONObject(0).getJSONObject(detail + "Id").getLongValue("value");
        assertEquals(404, get("/api/generic/view?id=" + detailId).getIntValue("code"));
        assertEquals(404, get("/api/generic/baseInfo?id=" + detailId).getIntValue("code"));

        // 再次保存只带一条明细：它被更新，另一条被删除
        data = rec(main, "{\"" + main + "Id\":" + id + ",\"title\":\"主记录2\"}");
        data.put("DETAILS", JSON.parseArray("[" + rec(detail, "{\"" + detail + "Id\":" + detailId + ",\"item\":\"a2\"}") + "]"));
        ok(post("/api/generic/save", data));
        details = (JSONArray) ok(get(detailsUrl));
        assertEquals(1, details.size());
        assertEquals(detailId, details.getJSONObject(0).getJSONObject(detail + "Id").getLongValue("value"));
        assertEquals("a2", details.getJSONObject(0).getString("item"));

        // 删除主记录，明细一并删除
        ok(delete("/api/generic/delete?ids=" + id));
        assertEquals(0, ((JSONArray) ok(get(detailsUrl))).size());
        assertEquals(404, get("/api/generic/view?id=" + id).getIntValue("code"));
    }

    @Test
    void listPagesSortsFiltersAndDeletes() throws Exception {
        String e = unique("Lst");
        field(entity(e, null), "n", "int", null);
        long[] ids = new long[4];
        for (int i = 1; i <= 4; i++) {
            ids[i - 1] = save(e, "{\"n\":" + i + "}");
        }
        // Four rows sorted descending are 4,3,2 on page 1, so page 2 of size 3 holds only n=1,
        // while total stays 4.
        JSONObject page = list(e, "n", "{\"page\":2,\"pageSize\":3,\"sort\":{\"field\":\"n\",\"order\":\"descend\"}}");
        assertEquals(4, page.getIntValue("total"));
        assertEquals(1, page.getJSONArray("rows").size());
        assertEquals(1, page.getJSONArray("rows").getJSONObject(0).getIntValue("n"));
        // n GT 2 leaves 3 and 4; ascending puts 3 first, which is the third saved record, ids[2].
        page = list(e, "n", "{\"page\":1,\"pageSize\":3,\"sort\":{\"field\":\"n\",\"order\":\"ascend\"},"
                + "\"conditionEntry\":{\"type\":\"AND\",\"conditionItems\":[{\"field\":\"n\",\"operator\":\"GT\",\"value\":2}]}}");
        assertEquals(2, page.getIntValue("total"));
        assertEquals(3, page.getJSONArray("rows").getJSONObject(0).getIntValue("n"));
        assertEquals(ids[2], page.getJSONArray("rows").getJSONObject(0).getJSONObject(e + "Id").getLongValue("value"));

        // 未知的排序字段、排序方向被拒绝
        assertEquals(500, post("/api/generic/" + e + "/list", JSON.parseObject(
                "{\"columns\":[{\"name\":\"n\"}],\"sort\":{\"field\":\"nope\"}}")).getIntValue("code"));
        assertEquals(500, post("/api/generic/" + e + "/list", JSON.parseObject(
                "{\"columns\":[{\"name\":\"n\"}],\"sort\":{\"field\":\"n\",\"order\":\"sideways\"}}")).getIntValue("code"));

        // Deletes n=1 and n=2 by ID, then n=3 by condition, leaving only n=4.
        ok(delete("/api/generic/delete?ids=" + ids[0] + "," + ids[1]));
        ok(post("/api/generic/deleteWithConditionEntry?entityName=" + e,
                "{\"type\":\"OR\",\"conditionItems\":[{\"field\":\"n\",\"operator\":\"EQ\",\"value\":3}]}"));
        page = list(e, "n", "{}");
        assertEquals(1, page.getIntValue("total"));
        assertEquals(4, page.getJSONArray("rows").getJSONObject(0).getIntValue("n"));
    }
}
