/*
 * Tests for per-user navigation menus, related-record menus with their counts, form layouts, and
 * filling target fields from a source record. Most tests create their own entities and records
 * with unique names, and the tests that need per-user behaviour log in as a new user by replacing
 * the shared token. Navigation, layout and relate-menu settings are saved and then read back. The
 * checks confirm that items pointing at deleted entities or fields are dropped, and that stored
 * labels and types are rebuilt from the current metadata.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * 导航、相关项菜单、布局与字段回填
 */
class NavigationRelateLayoutTest extends LinkerTestBase {

    static List<String> keys(Object array, String key) {
        // Collects one string property from each element of a JSON array, in array order; the
        // argument must be a JSONArray of JSON objects or the casts throw.
        return ((JSONArray) array).stream().map(o -> ((JSONObject) o).getString(key)).collect(Collectors.toList());
    }

    @Test
    void navigationDefaultsToCustomizableEntitiesThenSaved() throws Exception {
        String e = unique("Nav");
        entity(e, null);
        String account = unique("navu");
        user(account, 10040000000000000L);
        // Replacing the token makes the following navigation calls run as the new user, who has no
        // saved navigation yet.
        token = (String) ok(login(account, "pw123456"));

        JSONObject navigation = (JSONObject) ok(get("/api/settings/navigation/get"));
        List<String> names = keys(navigation.getJSONArray("groups").getJSONObject(0).getJSONArray("items"), "entityName");
        assertTrue(names.containsAll(List.of(e, "User", "Dept")), names.toString());
        // The default navigation lists customizable entities, including the new one and User and
        // Dept, but not GridColumns.
        assertFalse(names.contains("GridColumns"));

        // Item b points at a missing entity and item a gives a stale label, so the read-back shows
        // how the server corrects both.
        ok(post("/api/settings/navigation/save", "{\"public\":false,\"groups\":[{\"groupName\":\"g\",\"groupLabel\":\"组\",\"items\":["
                + "{\"id\":\"a\",\"type\":\"entity\",\"entityName\":\"" + e + "\",\"label\":\"旧\"},"
                + "{\"id\":\"b\",\"type\":\"entity\",\"entityName\":\"NoSuchEntity\"},"
                + "{\"id\":\"c\",\"type\":\"link\",\"url\":\"http://x\",\"label\":\"链接\"}]}]}"));
        JSONArray items = ((JSONObject) ok(get("/api/settings/navigation/get"))).getJSONArray("groups").getJSONObject(0).getJSONArray("items");
        // Item b is dropped because NoSuchEntity does not exist, leaving a then c.
        assertEquals(List.of("a", "c"), keys(items, "id"));
        // The stored label "旧" is replaced by the entity's own label, which here is its name.
        assertEquals(e, items.getJSONObject(0).getString("label"));
        // A link item saved without an icon is given link-one.
        assertEquals("link-one", items.getJSONObject(1).getString("icon"));
    }

    @Test
    void ownNavigationBeforeAnotherUsersPublicOne() throws Exception {
        String other = unique("navu");
        user(other, 10040000000000000L);
        String account = unique("navu");
        user(account, 10040000000000000L);
        String navigation = "{\"public\":%s,\"groups\":[{\"groupName\":\"g\",\"groupLabel\":\"%s\",\"items\":[]}]}";
        token = (String) ok(login(other, "pw123456"));
        ok(post("/api/settings/navigation/save", String.format(navigation, true, "公开")));
        // The other user's token is kept so the test can switch back to that user at the end.
        String otherToken = token;
        token = (String) ok(login(account, "pw123456"));
        ok(post("/api/settings/navigation/save", String.format(navigation, false, "自己")));
        // The user's own non-public navigation is returned ahead of the other user's public one.
        assertEquals("自己", ((JSONObject) ok(get("/api/settings/navigation/get"))).getJSONArray("groups").getJSONObject(0).getString("groupLabel"));
        // 其他用户不再看到这份公开导航
        token = otherToken;
        // Navigation saves apply to whoever the token belongs to, so this save changes the other
        // user's navigation.
        ok(post("/api/settings/navigation/save", String.format(navigation, false, "公开")));
    }

    @Test
    void relateMenusWithCountsSkippingDeletedRecords() throws Exception {
        String parent = unique("RmP");
        field(entity(parent, "{\"nameField\":\"pname\"}"), "pname", "text", null);
        String child = unique("RmC");
        // Recycle bin is on for the child entity, so the deleted child record must not be counted.
        int childCode = entity(child, "{\"nameField\":\"cname\",\"enableRecycleBin\":true}");
        field(childCode, "cname", "text", null);
        field(childCode, "parent", "cite", "{\"cited\":\"" + parent + "\"}");
        long p1 = save(parent, "{\"pname\":\"p1\"}");
        long p2 = save(parent, "{\"pname\":\"p2\"}");
        save(child, "{\"cname\":\"c1\",\"parent\":" + p1 + "}");
        save(child, "{\"cname\":\"c2\",\"parent\":" + p1 + "}");
        long deleted = save(child, "{\"cname\":\"c3\",\"parent\":" + p1 + "}");
        save(child, "{\"cname\":\"c4\",\"parent\":" + p2 + "}");
        // Worked example for p1: c1, c2 and c3 cite it and c3 is deleted, so the expected count is
        // 2; c4 cites p2 and is not counted.
        ok(delete("/api/generic/delete?ids=" + deleted));

        JSONArray metas = (JSONArray) ok(get("/api/settings/relateMenus/getRelateMetas?entityName=" + parent));
        // Only the child entity cites the parent, through its parent field alone.
        assertEquals(1, metas.size());
        assertEquals(child, metas.getJSONObject(0).getJSONObject("entity").getString("name"));
        assertEquals(List.of("parent"), keys(metas.getJSONObject(0).getJSONArray("fields"), "name"));

        JSONObject item = ((JSONArray) ok(get("/api/settings/relateMenus/getRelateMenuItems?withCount=true&mainId=" + p1))).getJSONObject(0);
        assertEquals(2, item.getIntValue("count"));
        // With withCount=false the count is reported as 0 rather than computed.
        assertEquals(0, ((JSONArray) ok(get("/api/settings/relateMenus/getRelateMenuItems?withCount=false&mainId=" + p1))).getJSONObject(0).getIntValue("count"));

        ok(post("/api/settings/relateMenus/setRelateMenuItems?entity=" + parent, "[{\"entity\":\"" + child + "\",\"relateFields\":[\"parent\"],"
                + "\"showName\":\"子项\",\"extraCondition\":{\"type\":\"AND\",\"conditionItems\":[{\"field\":\"cname\",\"operator\":\"EQ\",\"value\":\"c1\"}]}}]"));
        item = ((JSONArray) ok(get("/api/settings/relateMenus/getEntityRelateMenuItems?entityName=" + parent))).getJSONObject(0);
        assertEquals("子项", item.getString("showName"));
        assertEquals(List.of("cite"), item.getJSONArray("relateFieldsType").toJavaList(String.class));
        item = ((JSONArray) ok(get("/api/settings/relateMenus/getRelateMenuItems?withCount=true&mainId=" + p1))).getJSONObject(0);
        // The extra condition cname EQ c1 leaves only c1 among p1's children, so the count falls
        // from 2 to 1.
        assertEquals(1, item.getIntValue("count"));
        // The condition returned for the item holds two entries, one more than the single extra
        // condition item saved.
        assertEquals(2, item.getJSONObject("conditionEntry").getJSONArray("conditionEntries").size());
    }

    @Test
    void relateMenuItemsWithoutFieldsOrWithRemovedFieldsDropOut() throws Exception {
        String parent = unique("RmP");
        field(entity(parent, "{\"nameField\":\"pname\"}"), "pname", "text", null);
        String child = unique("RmC");
        int childCode = entity(child, null);
        field(childCode, "parent", "cite", "{\"cited\":\"" + parent + "\"}");
        field(childCode, "former", "cite", "{\"cited\":\"" + parent + "\"}");
        long p = save(parent, "{\"pname\":\"p\"}");
        save(child, "{\"parent\":" + p + "}");
        ok(post("/api/settings/relateMenus/setRelateMenuItems?entity=" + parent, "[{\"entity\":\"" + child + "\"},"
                + "{\"entity\":\"" + child + "\",\"relateFields\":[\"former\",\"parent\"],\"showName\":\"子项\"}]"));
        ok(delete("/api/metafield/delete?name=former&entityCode=" + childCode));

        // Both saved items are still returned as stored settings after the field is deleted.
        assertEquals(2, ((JSONArray) ok(get("/api/settings/relateMenus/getEntityRelateMenuItems?entityName=" + parent))).size());
        JSONArray items = (JSONArray) ok(get("/api/settings/relateMenus/getRelateMenuItems?withCount=true&mainId=" + p));
        // For a record, the item without relate fields is dropped and the other item keeps working
        // through parent.
        assertEquals(List.of("子项"), keys(items, "showName"));
        // The one child record cites p through parent, so the count is 1.
        assertEquals(1, items.getJSONObject(0).getIntValue("count"));
    }

    @Test
    void layoutSavedAndFieldsThatNoLongerExistDropOut() throws Exception {
        String e = unique("Lay");
        int code = entity(e, null);
        field(code, "a", "text", null);
        field(code, "b", "int", null);
        String url = "/api/settings/layout/save?entityName=" + e + "&type=1";
        String layout = "{\"align\":\"left\",\"scripts\":\"s\",\"items\":[{\"length\":12,\"field\":{\"name\":\"a\",\"label\":\"旧\",\"type\":\"int\"}},"
                + "{\"length\":6,\"field\":{\"name\":\"b\"}},{\"length\":24,\"divider\":{\"label\":\"分隔\"}}]}";
        // The save returns the layout id under "value".
        long id = ((JSONObject) ok(post(url, layout))).getLongValue("value");
        // Saving the same entity and type again returns the same id, so the layout is updated
        // rather than added.
        assertEquals(id, ((JSONObject) ok(post(url, layout))).getLongValue("value"));
        // No layout of type 2 was saved, so reading it returns an empty item list.
        assertEquals(0, ((JSONObject) ok(get("/api/settings/layout/get?entityName=" + e + "&type=2"))).getJSONArray("items").size());

        ok(delete("/api/metafield/delete?name=b&entityCode=" + code));
        JSONObject stored = (JSONObject) ok(get("/api/settings/layout/get?entityName=" + e + "&type=1"));
        assertEquals(id, stored.getLongValue("id"));
        assertEquals("left", stored.getString("align"));
        JSONArray items = stored.getJSONArray("items");
        // The item for the deleted field b is dropped, leaving field a and the divider.
        assertEquals(2, items.size(), items.toJSONString());
        assertEquals("a", items.getJSONObject(0).getJSONObject("field").getString("label"));
        // The saved label "旧" and type int for field a are replaced by its current label a and
        // type text.
        assertEquals("text", items.getJSONObject(0).getJSONObject("field").getString("type"));
        assertEquals("分隔", items.getJSONObject(1).getJSONObject("divider").getString("label"));
    }

    @Test
    void fieldBackfillFromMainFieldsScriptsAndDetailRecords() throws Exception {
        String main = unique("Src");
        int mainCode = entity(main, "{\"nameField\":\"title\"}");
        field(mainCode, "title", "text", null);
        field(mainCode, "qty", "int", null);
        String detail = unique("SrcLine");
        field(entity(detail, "{\"mainEntity\":\"" + main + "\"}"), "item", "text", null);
        long id = save(main, "{\"title\":\"源单\",\"qty\":3}");
        // Each detail record gives mainId so that it belongs to the source record.
        save(detail, "{\"item\":\"螺丝\",\"mainId\":" + id + "}");
        save(detail, "{\"item\":\"螺母\",\"mainId\":" + id + "}");

        // The first item copies title into t, the second computes n from the script, and the
        // detail rule maps each detail row's item into name under the target detail "lines".
        JSONObject rule = JSON.parseObject("{\"items\":[{\"sourceField\":\"title\",\"targetField\":\"t\"},{\"targetField\":\"n\",\"script\":\"qty * 2\"}],"
                + "\"detailRules\":[{\"sourceDetail\":\"" + detail + "\",\"targetDetail\":\"lines\",\"items\":[{\"sourceField\":\"item\",\"targetField\":\"name\"}]}]}");
        JSONObject result = (JSONObject) ok(post("/api/settings/layout/fieldBackfill?id=" + id, rule));
        assertEquals("源单", result.getJSONObject("mainResult").getString("t"));
        // The source record has qty 3, so the script qty * 2 yields 6.
        assertEquals(6, result.getJSONObject("mainResult").getIntValue("n"));
        JSONObject lines = result.getJSONArray("detailResult").getJSONObject(0);
        assertEquals("lines", lines.getString("detailName"));
        // The names are sorted before comparing, so the check does not depend on the order in
        // which detail rows are returned.
        assertEquals(List.of("螺丝", "螺母"), keys(lines.getJSONArray("detailData"), "name").stream().sorted().collect(Collectors.toList()));

        rule.getJSONArray("detailRules").getJSONObject(0).put("sourceDetail", detail + " where 1=1 or");
        // A sourceDetail with query text appended to the entity name is expected to be refused
        // with code 500.
        assertEquals(500, post("/api/settings/layout/fieldBackfill?id=" + id, rule).getIntValue("code"));
    }
}
