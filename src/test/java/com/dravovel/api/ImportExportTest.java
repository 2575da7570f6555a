/*
 * Tests data import and export over HTTP. The fixture creates, once per run, a goods entity with
 * text, int, decimal, cite and radio fields, and stores the Acme customer id and the 红 option id
 * in static fields. `xlsx` builds an in-memory workbook. `doImport` starts an import for an
 * uploaded file key and polls the progress endpoint until the task completes. `rows` reads back
 * records by exact title. Export tests read the returned workbook with EasyExcel and check header
 * labels and displayed values.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/**
 * 数据导入（上传、执行、进度、重复处理）与导出
 */
class ImportExportTest extends LinkerTestBase {

    /**
     * Static with a null guard in the fixture so that every test reuses one entity. Records
     * created by one test stay visible to the others.
     */
    static String goods;
    static long acme;
    static long red;

    /** 商品：标题、数量、单价、客户(引用 Acme)、颜色(红/绿) */
    @BeforeEach
    void fixture() throws Exception {
        if (goods != null) {
            return;
        }
        String cust = unique("IeCust");
        field(entity(cust, "{\"nameField\":\"custName\"}"), "custName", "text", null);
        acme = save(cust, "{\"custName\":\"Acme\"}");
        String name = unique("IeGoods");
        int code = entity(name, "{\"nameField\":\"title\"}");
        // Each row holds the field name, label, type and an extra JSON fragment. The fragment
        // starts with a comma, or is empty, because it is appended right after the type property.
        String[][] fields = {{"title", "标题", "text", ""}, {"qty", "数量", "int", ""}, {"price", "单价", "decimal", ""},
                {"cust", "客户", "cite", ",\"cited\":\"" + cust + "\""}, {"color", "颜色", "radio", ",\"dictOptions\":[{\"label\":\"红\"},{\"label\":\"绿\"}]"}};
        for (String[] f : fields) {
            JSONObject saved = (JSONObject) ok(post("/api/metafield/save", "{\"entityCode\":" + code + ",\"name\":\"" + f[0] + "\",\"label\":\""
                    + f[1] + "\",\"type\":\"" + f[2] + "\"" + f[3] + "}"));
            // Only the color field's response carries dictOptions. Other iterations keep the
            // current value of `red`, and option 0 is 红.
            red = "color".equals(f[0]) ? saved.getJSONArray("dictOptions").getJSONObject(0).getLongValue("value") : red;
        }
        goods = name;
    }

    /**
     * Header and rows are comma-separated strings, so a value containing a comma cannot be
     * written. Each header name becomes its own single-row head list, and every cell is written as
     * a string, for example "3" rather than 3.
     */
    static byte[] xlsx(String header, Object... rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EasyExcel.write(out).head(Arrays.stream(header.split(",")).map(List::of).collect(Collectors.toList())).sheet()
                .doWrite(Arrays.stream(rows).map(r -> Arrays.asList(((String) r).split(","))).collect(Collectors.toList()));
        return out.toByteArray();
    }

    /** 执行导入并等待完成，返回进度任务状态 */
    JSONObject doImport(String key, String mappings, String action) throws Exception {
        // The repeat option always uses operator AND. `action` is one of CREATE, UPDATE or IGNORE
        // as used below.
        String taskKey = (String) ok(post("/api/import/doImport?key=" + key, "{\"entity\":\"" + goods + "\",\"mappings\":" + mappings
                + ",\"repeatOption\":{\"action\":\"" + action + "\",\"operator\":\"AND\"}}"));
        // Polls at most 100 times, 100 ms apart, roughly ten seconds, before failing the test.
        for (int i = 0; i < 100; i++) {
            JSONObject status = (JSONObject) ok(get("/api/pt/getStatus?key=" + taskKey));
            if (status.getBooleanValue("completed")) {
                // The canceled endpoint is called on the finished task before its last status is
                // returned.
                ok(post("/api/pt/canceled?key=" + taskKey, null));
                return status;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("import not completed");
    }

    JSONArray rows(String title) throws Exception {
        return ((JSONObject) ok(post("/api/generic/" + goods + "/list", "{\"columns\":[{\"name\":\"title\"},{\"name\":\"qty\"},{\"name\":\"price\"},"
                + "{\"name\":\"cust\"},{\"name\":\"color\"}],\"conditionEntry\":{\"type\":\"AND\",\"conditionItems\":[{\"field\":\"title\",\"operator\":\"EQ\",\"value\":\""
                + title + "\"}]}}"))).getJSONArray("rows");
    }

    @Test
    void importConvertsValuesAndReportsBadRows() throws Exception {
        JSONObject parsed = (JSONObject) ok(upload("/api/import/upload", "a.xlsx",
                xlsx("名称,数量,单价,客户,颜色", "A1,3,1.5,Acme,红", "B1,abc,1,Acme,红", "C1,1,1,Nobody,绿")));
        // Column headers come back keyed by their zero-based index as a string, so "3" is the
        // fourth header, 客户.
        assertEquals("客户", parsed.getJSONObject("columns").getString("3"));
        JSONObject status = doImport(parsed.getString("key"), "[{\"index\":0,\"fields\":[\"title\"]},{\"index\":1,\"fields\":[\"qty\"]},"
                + "{\"index\":2,\"fields\":[\"price\"]},{\"index\":3,\"fields\":[\"cust\"]},{\"index\":4,\"fields\":[\"color\"]}]", "CREATE");
        // Of three rows only A1 is stored. B1 fails because "abc" is not an int, and C1 fails
        // because no customer is named Nobody.
        assertEquals(3, status.getIntValue("total"));
        assertEquals(1, status.getIntValue("successful"));
        List<String> errors = status.getJSONArray("errorMessage").toJavaList(String.class);
        assertEquals(2, errors.size(), errors.toString());
        // Error row numbers count the header as row 1, so B1 is row 3 and C1 is row 4. Each
        // message starts with the label of the column that failed.
        assertTrue(errors.get(0).startsWith("第3行: 数量"), errors.toString());
        assertTrue(errors.get(1).startsWith("第4行: 客户"), errors.toString());

        JSONObject a1 = rows("A1").getJSONObject(0);
        assertEquals(3, a1.getIntValue("qty"));
        assertEquals(1.5, a1.getDoubleValue("price"));
        // The cite cell "Acme" was resolved by the customer's name, and the radio cell "红" by its
        // option label. Both read back as objects with a label.
        assertEquals("Acme", a1.getJSONObject("cust").getString("label"));
        assertEquals("红", a1.getJSONObject("color").getString("label"));

        // An unknown upload key fails with code 500, and so does an unknown progress key.
        assertEquals(500, post("/api/import/doImport?key=nosuchkey", "{\"entity\":\"" + goods + "\",\"mappings\":[]}").getIntValue("code"));
        assertEquals(500, get("/api/pt/getStatus?key=nosuchkey").getIntValue("code"));
    }

    @Test
    void repeatedRowsUpdatedIgnoredOrCreated() throws Exception {
        save(goods, "{\"title\":\"R1\",\"qty\":1}");
        // One upload serves all three imports below. Column 1 holds 7 for R1 and column 2 holds 9.
        String key = ((JSONObject) ok(upload("/api/import/upload", "r.xlsx", xlsx("名称,数量,另一数量", "R1,7,9", "N1,1,1")))).getString("key");
        // enableRepeat on the title mapping makes title the key for detecting an existing record.
        // `bySecondQty` changes only which column feeds qty.
        String byFirstQty = "[{\"index\":0,\"fields\":[\"title\"],\"enableRepeat\":true},{\"index\":1,\"fields\":[\"qty\"]}]";
        String bySecondQty = byFirstQty.replace("\"index\":1", "\"index\":2");

        // UPDATE overwrites R1's qty 1 with 7 instead of adding a second R1, and creates N1. Both
        // count as successful.
        assertEquals(2, doImport(key, byFirstQty, "UPDATE").getIntValue("successful"));
        assertEquals(7, rows("R1").getJSONObject(0).getIntValue("qty"));
        assertEquals(1, rows("R1").size());
        assertEquals(1, rows("N1").size());

        // IGNORE skips both rows because R1 and N1 now exist, so nothing is counted and R1 keeps
        // 7.
        assertEquals(0, doImport(key, bySecondQty, "IGNORE").getIntValue("successful"));
        assertEquals(7, rows("R1").getJSONObject(0).getIntValue("qty"));
        assertEquals(1, rows("N1").size());

        // CREATE adds both rows despite the matches, leaving two R1 records with qty 7 and 9.
        assertEquals(2, doImport(key, bySecondQty, "CREATE").getIntValue("successful"));
        assertEquals(List.of(7, 9), rows("R1").stream().map(o -> ((JSONObject) o).getIntValue("qty")).sorted().collect(Collectors.toList()));
    }

    @Test
    void exportWritesGridColumnLabelsAndShownValues() throws Exception {
        // Saved grid columns set the export's column order and header labels.
        ok(post("/api/settings/gridcolumns/save?entityName=" + goods, "[{\"name\":\"title\"},{\"name\":\"cust\"},{\"name\":\"color\"},{\"name\":\"qty\"}]"));
        JSONObject param = JSON.parseObject("{\"entityName\":\"" + goods + "\",\"fileName\":\"导出 1\",\"queryParam\":{\"columns\":"
                + "[{\"name\":\"title\"},{\"name\":\"cust\"},{\"name\":\"color\"},{\"name\":\"qty\"}],"
                + "\"conditionEntry\":{\"type\":\"AND\",\"conditionItems\":[{\"field\":\"title\",\"operator\":\"EQ\",\"value\":\"X1\"}]}}}");
        // The record is saved after the request body is built but before the export is sent, so
        // the X1 filter finds it.
        save(goods, "{\"title\":\"X1\",\"qty\":4,\"cust\":" + acme + ",\"color\":" + red + "}");

        MockHttpServletResponse response = mvc.perform(MockMvcRequestBuilders.post("/api/export/doExport").header("Authorization", token)
                .contentType(MediaType.APPLICATION_JSON).content(param.toJSONString())).andReturn().getResponse();
        // The file name travels in the percent-encoded UTF-8 form of Content-Disposition, so "导出
        // 1.xlsx" appears encoded, with the space as %20.
        assertTrue(response.getHeader("Content-Disposition").endsWith("''%E5%AF%BC%E5%87%BA%201.xlsx"), response.getHeader("Content-Disposition"));
        // `headRowNumber(0)` makes the header row come back as data, which is why the sheet has
        // two rows.
        List<Map<Integer, String>> sheet = EasyExcel.read(new ByteArrayInputStream(response.getContentAsByteArray())).headRowNumber(0).sheet().doReadSync();
        assertEquals(2, sheet.size());
        assertEquals(List.of("标题", "客户", "颜色", "数量"), List.copyOf(sheet.get(0).values()));
        // Cells hold displayed values: the cited customer's name, the radio label and the int as
        // text.
        assertEquals(List.of("X1", "Acme", "红", "4"), List.copyOf(sheet.get(1).values()));
    }

    @Test
    void exportOfTheDefaultColumnsWritesTheIdColumn() throws Exception {
        String e = unique("IeDefault");
        field(entity(e, "{\"nameField\":\"title\"}"), "title", "text", null);
        long first = save(e, "{\"title\":\"D1\"}");
        long second = save(e, "{\"title\":\"D2\"}");
        // No grid columns were saved for this new entity, so the defaults are returned and passed
        // to the export unchanged.
        JSONArray columns = (JSONArray) ok(get("/api/settings/gridcolumns/get?entityName=" + e));
        JSONObject param = new JSONObject().fluentPut("entityName", e).fluentPut("fileName", "d")
                .fluentPut("queryParam", new JSONObject().fluentPut("columns", columns).fluentPut("sort", JSON.parseObject("{\"field\":\"title\",\"order\":\"asc\"}")));
        MockHttpServletResponse response = mvc.perform(MockMvcRequestBuilders.post("/api/export/doExport").header("Authorization", token)
                .contentType(MediaType.APPLICATION_JSON).content(param.toJSONString())).andReturn().getResponse();
        List<Map<Integer, String>> sheet = EasyExcel.read(new ByteArrayInputStream(response.getContentAsByteArray())).headRowNumber(0).sheet().doReadSync();
        assertEquals(3, sheet.size());
        assertEquals(columns.getJSONObject(0).getString("label"), sheet.get(0).get(0));
        // The first default column holds record ids. Sorting by title ascending puts D1's id
        // before D2's.
        assertEquals(List.of(String.valueOf(first), String.valueOf(second)), List.of(sheet.get(1).get(0), sheet.get(2).get(0)));
    }
}
