/*
 * Checks the recycle bin for entities created with enableRecycleBin. Deleting a record hides it
 * from lists, restoring brings it back with its detail rows, and doDelete removes it together with
 * its details. listed runs a list with or without the bin filter. rows calls the bin endpoints
 * with ALL. The last test shows that a user without roles gets code 4031 from every bin action.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import org.junit.jupiter.api.Test;

/**
 * 回收站：删除进回收站、恢复、彻底删除（连同明细），仅限管理员
 */
class RecycleBinTest extends LinkerTestBase {

    /**
     * This body has no condition. In these tests each bin holds a single record, so doRestore and
     * doDelete act on it.
     */
    static final String ALL = "{\"columns\":[{\"name\":\"title\"}],\"checkRecycleBin\":false}";

    JSONArray rows(String url) throws Exception {
        return ((JSONObject) ok(post(url, ALL))).getJSONArray("rows");
    }

    JSONObject listed(String entity, String column, boolean checkRecycleBin) throws Exception {
        return (JSONObject) ok(post("/api/generic/" + entity + "/list",
                "{\"columns\":[{\"name\":\"" + column + "\"}],\"checkRecycleBin\":" + checkRecycleBin + "}"));
    }

    @Test
    void deleteRestoreAndDeleteForGood() throws Exception {
        String e = unique("Bin");
        field(entity(e, "{\"nameField\":\"title\",\"enableRecycleBin\":true}"), "title", "text", null);
        String detail = unique("BinLine");
        field(entity(detail, "{\"mainEntity\":\"" + e + "\",\"enableRecycleBin\":true}"), "item", "text", null);
        save(e, "{\"title\":\"留下\"}");
        JSONObject data = JSON.parseObject("{\"@metaentity\":{\"name\":\"" + e + "\"},\"title\":\"删掉\",\"DETAILS\":[{\"@metaentity\":{\"name\":\""
                + detail + "\"},\"item\":\"d\"}]}");
        // The DETAILS array saves one detail row together with the main record. The response's
        // value field is the new main ID.
        long gone = ((JSONObject) ok(post("/api/generic/save", data))).getLongValue("value");
        String detailsUrl = "/api/generic/detailRecords?mainId=" + gone + "&detailEntityName=" + detail;
        String bin = "/api/generic/recycleBin/%s?entity=" + e;

        ok(delete("/api/generic/delete?ids=" + gone));
        // With the filter on, only 留下 counts; with it off, the deleted record counts too.
        assertEquals(1, listed(e, "title", true).getIntValue("total"));
        assertEquals(2, listed(e, "title", false).getIntValue("total"));
        // 回收站过滤与 OR 条件并列，不被 OR 绕过
        assertEquals(0, ((JSONObject) ok(post("/api/generic/" + e + "/list", "{\"columns\":[{\"name\":\"title\"}],\"conditionEntry\":"
                + "{\"type\":\"OR\",\"conditionItems\":[{\"field\":\"title\",\"operator\":\"EQ\",\"value\":\"删掉\"}]}}"))).getIntValue("total"));
        // The deleted record's detail rows are hidden as well.
        assertEquals(0, ((JSONArray) ok(get(detailsUrl))).size());
        JSONArray deleted = rows(String.format(bin, "records"));
        assertEquals(1, deleted.size());
        assertEquals("删掉", deleted.getJSONObject(0).getString("title"));

        ok(post(String.format(bin, "doRestore"), ALL));
        assertEquals(2, listed(e, "title", true).getIntValue("total"));
        // Restoring brings back the detail row too.
        assertEquals(1, ((JSONArray) ok(get(detailsUrl))).size());
        assertEquals(0, rows(String.format(bin, "records")).size());

        ok(delete("/api/generic/delete?ids=" + gone));
        // The record is deleted again and then removed for good. Only 留下 remains, and the detail
        // entity has no rows left.
        ok(post(String.format(bin, "doDelete"), ALL));
        assertEquals(0, rows(String.format(bin, "records")).size());
        assertEquals(1, listed(e, "title", false).getIntValue("total"));
        assertEquals(0, listed(detail, "item", false).getIntValue("total"));
    }

    @Test
    void withoutTheFlagTheBinListsAndRestoresDeletedRecords() throws Exception {
        String e = unique("Bin");
        field(entity(e, "{\"nameField\":\"title\",\"enableRecycleBin\":true}"), "title", "text", null);
        ok(delete("/api/generic/delete?ids=" + save(e, "{\"title\":\"删掉\"}")));
        String noFlag = "{\"columns\":[{\"name\":\"title\"}]}";
        // The body here has no checkRecycleBin key; listing and restoring still work.
        assertEquals(1, ((JSONObject) ok(post("/api/generic/recycleBin/records?entity=" + e, noFlag))).getIntValue("total"));
        ok(post("/api/generic/recycleBin/doRestore?entity=" + e, noFlag));
        assertEquals(1, listed(e, "title", true).getIntValue("total"));
    }

    @Test
    void recycleBinIsForAdminsOnly() throws Exception {
        String login = unique("bin");
        // The user gets a department but no roles. The finally block switches back to adminToken
        // before deleting the user, so later tests run as admin even if an assertion fails.
        long user = save("User", "{\"loginName\":\"" + login + "\",\"passwd\":\"pw123456\",\"userName\":\"" + login
                + "\",\"dept\":10040000000000000,\"roleList\":[]}");
        try {
            token = (String) ok(login(login, "pw123456"));
            for (String action : new String[]{"records", "doRestore", "doDelete"}) {
                assertEquals(4031, post("/api/generic/recycleBin/" + action + "?entity=User", ALL).getIntValue("code"));
            }
        } finally {
            token = adminToken;
            ok(delete("/api/generic/delete?ids=" + user));
        }
    }
}
