/*
 * Tests for the entity and field metadata API, run end to end over HTTP through the shared test
 * base. Each test creates entities with unique names, so tests can share one database. Field lists
 * come back as an array, and the fields helper indexes it by field name so that later checks can
 * look up one field directly. The tests cover creating, reading, listing and deleting entities and
 * fields, the system fields added for approval and detail entities, the extra settings of each
 * field type, and the saves and deletes the server refuses with code 500.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * 元实体与元字段：保存、信息、列表、删除及其拒绝
 */
class MetaEntityAndFieldTest extends LinkerTestBase {

    /** 字段列表（可带过滤条件），按字段名索引 */
    Map<String, JSONObject> fields(String entity, String filter) throws Exception {
        // The optional filter is sent as the request body, and the reply is cast straight to an
        // array.
        JSONArray list = (JSONArray) ok(post("/api/metafield/list?entityName=" + entity, filter));
        // Collectors.toMap throws IllegalStateException if two fields share a name, so a duplicate
        // name in the list fails the test here.
        return list.stream().map(o -> (JSONObject) o).collect(Collectors.toMap(o -> o.getString("name"), o -> o));
    }

    boolean listed(String url, Object body, String entity) throws Exception {
        // True if any listed object's name equals the entity name, so an entity missing from the
        // list gives false rather than an error.
        return ((JSONArray) ok(post(url, body))).stream().anyMatch(o -> entity.equals(((JSONObject) o).getString("name")));
    }

    @Test
    void entitySaveInfoListGroupListAndDelete() throws Exception {
        String e = unique("Ent");
        int code = entity(e, null);
        // A newly created custom entity is expected to get a code of 2000 or more.
        assertTrue(code >= 2000);
        JSONObject info = (JSONObject) ok(get("/api/metaentity/info?entityName=" + e));
        assertEquals(code, info.getIntValue("entityCode"));
        assertEquals(e + "Id", info.getString("idField"));
        // No name field was given when the entity was created, so the server is expected to fall
        // back to createdTime.
        assertEquals("createdTime", info.getString("nameField"));
        assertFalse(info.getBooleanValue("enableApproval"));
        Map<String, JSONObject> fields = fields(e, null);
        // The key set is passed as the failure message, so a missing system field shows what was
        // listed instead.
        assertTrue(fields.keySet().containsAll(java.util.List.of("createdBy", "ownUser", "ownDept", "deletedTime")), fields.keySet().toString());
        assertTrue(fields.get("ownUser").getBooleanValue("system"));

        assertTrue(listed("/api/metaentity/list", null, e));
        // The entity was created without approval, so the enableApproval filter must leave it out.
        assertFalse(listed("/api/metaentity/list", "{\"enableApproval\":true}", e));
        JSONObject groups = (JSONObject) ok(post("/api/metaentity/groupList", null));
        // The group list is keyed by group name, and this entity is expected under "E".
        assertTrue(groups.getJSONArray("E").stream().anyMatch(o -> e.equals(((JSONObject) o).getString("name"))));

        // 改名显示名：编码不变
        JSONObject edit = JSON.parseObject("{\"entityCode\":" + code + ",\"name\":\"" + e + "\",\"label\":\"改过\"}");
        // Saving with an existing entityCode updates that entity in place and returns the same
        // code.
        assertEquals(code, ((JSONObject) ok(post("/api/metaentity/save", edit))).getIntValue("entityCode"));
        assertEquals("改过", ((JSONObject) ok(get("/api/metaentity/info?entityName=" + e))).getString("label"));
        // An entity save with no label is expected to be refused with code 500.
        assertEquals(500, post("/api/metaentity/save", "{\"name\":\"" + unique("NoLabel") + "\"}").getIntValue("code"));

        assertEquals(true, ok(delete("/api/metaentity/delete?entityCode=" + code)));
        // After the delete, looking the entity up by name is expected to fail with code 500 rather
        // than return an empty object.
        assertEquals(500, get("/api/metaentity/info?entityName=" + e).getIntValue("code"));
        assertFalse(listed("/api/metaentity/list", null, e));
        // 系统实体不允许删除
        assertEquals(500, delete("/api/metaentity/delete?entityCode=1001").getIntValue("code"));
        // Checks that the User entity is still reported after the refused delete.
        assertEquals("User", ((JSONObject) ok(get("/api/metaentity/info?entityName=User"))).getString("name"));
    }

    @Test
    void approvalEntityGetsApprovalSystemFields() throws Exception {
        String e = unique("Appr");
        entity(e, "{\"enableApproval\":true}");
        // The onlySystem filter limits the list to system fields, and all five approval fields
        // must be among them.
        Map<String, JSONObject> fields = fields(e, "{\"onlySystem\":true}");
        for (String name : new String[]{"recentApprovalTime", "recentApprover", "currentApprovalProcessStep", "nextApprover", "approvalState"}) {
            assertNotNull(fields.get(name), name);
            // None of the approval fields may be set when a record is created.
            assertFalse(fields.get(name).getBooleanValue("creatable"), name);
        }
        assertEquals("ApprovalProcessStep", fields.get("currentApprovalProcessStep").getString("cited"));
        // nextApprover cites exactly one entity, User.
        assertArrayEquals(new Object[]{"User"}, fields.get("nextApprover").getJSONArray("cites").toArray());
        assertTrue(listed("/api/metaentity/list", "{\"enableApproval\":true}", e));
    }

    @Test
    void detailEntityBelongsToItsMainEntity() throws Exception {
        String main = unique("Head");
        int mainCode = entity(main, null);
        String detail = unique("Item");
        entity(detail, "{\"mainEntity\":\"" + main + "\"}");
        JSONObject info = (JSONObject) ok(get("/api/metaentity/info?entityName=" + main));
        // Only one detail entity exists, so it must be at index 0 of the main entity's
        // detailEntities.
        assertEquals(detail, info.getJSONArray("detailEntities").getJSONObject(0).getString("name"));
        // Several comma-separated names return an array in the same order, so index 1 is the
        // detail entity.
        JSONArray both = (JSONArray) ok(get("/api/metaentity/info?entityName=" + main + "," + detail));
        assertEquals(main, both.getJSONObject(1).getString("mainEntity"));
        Map<String, JSONObject> fields = fields(detail, null);
        // The detail entity gets a mainId field that cites the main entity.
        assertEquals(main, fields.get("mainId").getString("cited"));
        // The detail entity is expected to have no ownUser field.
        assertFalse(fields.containsKey("ownUser"));

        // 删除主实体，明细实体一并删除
        ok(delete("/api/metaentity/delete?entityCode=" + mainCode));
        // Deleting only the main entity must also make the detail entity's lookup fail with code
        // 500.
        assertEquals(500, get("/api/metaentity/info?entityName=" + detail).getIntValue("code"));
    }

    @Test
    void fieldTypesSaveWithTheirExtras() throws Exception {
        String cited = unique("Cited");
        int citedCode = entity(cited, null);
        // The cited entity gets a text field "code", so the cascade check can look for the key
        // owner.code.
        field(citedCode, "code", "text", null);
        String e = unique("Fld");
        int code = entity(e, null);
        field(code, "title", "text", null);
        field(code, "qty", "int", null);
        field(code, "price", "decimal", "{\"decimalExtra\":{\"digit\":2}}");
        // The formula {{qty}}*2 refers to the qty field by name and makes total a computed field.
        field(code, "total", "int", "{\"intExtra\":{\"formula\":\"{{qty}}*2\"}}");
        // Only labels are sent, so the server must assign each option's value.
        field(code, "color", "radio", "{\"dictOptions\":[{\"label\":\"红\"},{\"label\":\"绿\"}]}");
        field(code, "flags", "checkbox", "{\"options\":[\"x\",\"y\"]}");
        field(code, "owner", "cite", "{\"cited\":\"" + cited + "\"}");
        field(code, "others", "cite_list", "{\"cites\":[\"" + cited + "\"]}");
        field(code, "sn", "serialnumber", "{\"serialNumberExtra\":{\"formula\":\"N{000}\"}}");

        Map<String, JSONObject> fields = fields(e, "{\"ignoreSystem\":true}");
        // Nine fields were added between title and sn, and ignoreSystem leaves only those nine.
        assertEquals(9, fields.size(), fields.keySet().toString());
        assertTrue(fields.get("price").getBooleanValue("creatable"));
        assertFalse(fields.get("total").getBooleanValue("creatable"));
        // A formula field can be neither set on create nor edited.
        assertFalse(fields.get("total").getBooleanValue("modifiable"));
        assertEquals("{{qty}}*2", fields.get("total").getJSONObject("intExtra").getString("formula"));
        assertFalse(fields.get("sn").getBooleanValue("creatable"));
        assertEquals("N{000}", fields.get("sn").getJSONObject("serialNumberExtra").getString("formula"));
        JSONArray options = fields.get("color").getJSONArray("dictOptions");
        assertEquals("红", options.getJSONObject(0).getString("label"));
        assertNotNull(options.getJSONObject(0).getLong("value"));
        // Each option must get a value, and the two options must get different values.
        assertNotEquals(options.getJSONObject(0).getLong("value"), options.getJSONObject(1).getLong("value"));
        assertEquals(JSON.parseArray("[\"x\",\"y\"]"), fields.get("flags").getJSONArray("options"));
        // No label was given for the cited entity, so its label is expected to equal its name.
        assertEquals(cited, fields.get("owner").getString("citedLabel"));
        assertEquals(cited, fields.get("others").getJSONArray("citesLabel").getString(0));

        assertEquals(java.util.Set.of("owner", "others"),
                fields(e, "{\"types\":[\"cite\",\"cite_list\"],\"ignoreSystem\":true}").keySet());
        // The fields filter keeps title and qty, then ignoreTypes drops qty because it is int,
        // leaving only title.
        assertEquals(java.util.Set.of("title"), fields(e, "{\"fields\":[\"title\",\"qty\"],\"ignoreTypes\":[\"int\"]}").keySet());

        JSONArray cascade = (JSONArray) ok(get("/api/metafield/getCascadeFields?entityName=" + e));
        assertTrue(cascade.stream().anyMatch(o -> "owner.code".equals(((JSONObject) o).getString("key"))));
        // The cascade list reaches into the cited entity's fields but leaves out the entity's own
        // id field.
        assertFalse(cascade.stream().anyMatch(o -> (e + "Id").equals(((JSONObject) o).getString("key"))));

        JSONArray formula = (JSONArray) ok(get("/api/metafield/formulaFields?entityCode=" + code + "&field=total"));
        // The fields offered for the total formula are exactly qty and price, so total itself and
        // the text, option, cite and serial fields are left out.
        assertEquals(java.util.Set.of("qty", "price"), formula.stream().map(o -> ((JSONObject) o).getString("name")).collect(Collectors.toSet()));

        JSONArray types = (JSONArray) ok(get("/api/metafield/types"));
        // The server is expected to report exactly 18 field types.
        assertEquals(18, types.size());
        assertTrue(types.stream().anyMatch(o -> "cite_list".equals(((JSONObject) o).getString("name"))));
    }

    @Test
    void fieldRefusalsAndDelete() throws Exception {
        String e = unique("Del");
        int code = entity(e, null);
        field(code, "note", "text", null);
        // The record is saved before the field is deleted so that the last check can show the
        // stored value disappears.
        long id = save(e, "{\"note\":\"n\"}");
        // This field save has no label and is expected to be refused with code 500.
        assertEquals(500, post("/api/metafield/save", "{\"entityCode\":" + code + ",\"name\":\"empty\",\"type\":\"text\"}").getIntValue("code"));
        // A second field with the existing name note is refused even though a label is given.
        assertEquals(500, post("/api/metafield/save", "{\"entityCode\":" + code + ",\"name\":\"note\",\"label\":\"again\",\"type\":\"text\"}")
                .getIntValue("code"));
        assertEquals(500, delete("/api/metafield/delete?entityCode=" + code + "&name=createdBy").getIntValue("code"));
        // The refused delete of the system field createdBy must leave it in the list.
        assertTrue(fields(e, null).containsKey("createdBy"));

        assertEquals(true, ok(delete("/api/metafield/delete?entityCode=" + code + "&name=note")));
        assertFalse(fields(e, null).containsKey("note"));
        // Once the field is deleted, the record saved earlier no longer returns a note value.
        assertFalse(((JSONObject) ok(get("/api/generic/get?id=" + id))).containsKey("note"));
    }
}
