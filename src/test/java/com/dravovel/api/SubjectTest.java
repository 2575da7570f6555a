/*
 * Exercises the subject API end to end: subject types are created, renamed, checked for empty and
 * duplicate names, and refused deletion while a subject uses them, and subjects are saved, listed
 * as roots, shown as a tree per type, read as children with full names, and refused parents that
 * would form a cycle. Each test builds its own labels with unique and a fresh type, so tests never
 * see each other's data. Each test deletes what it made, child first, because a parent with
 * children cannot be deleted. The type helper reads back a new type's numeric value by scanning
 * the types list for its label. assertError expects code 500 and an exact message.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * 分类类型与分类条目
 */
class SubjectTest extends LinkerTestBase {

    @Test
    void typesAddUpdateAndDelete() throws Exception {
        String label = unique("类型");
        // The PUT and DELETE calls below address the type by this numeric value, not by its label.
        long type = type(label);
        // The label becomes label plus 改, and the duplicate check further down relies on that
        // renamed label.
        ok(call(HttpMethod.PUT, "/api/subject/type?value=" + type + "&label=" + label + "改", null));
        assertTrue(get("/api/subject/types").toJSONString().contains(label + "改"));

        // An empty label parameter must be refused with exactly this message.
        assertError("类型名称不能为空", post("/api/subject/type?label=", null));
        assertError("类型名称已存在", post("/api/subject/type?label=" + label + "改", null));
        // 使用中的类型不能删除
        long subject = ((Number) ok(post("/api/subject/save", "{\"name\":\"" + label + "\",\"type\":" + type + "}"))).longValue();
        // The subject just saved uses this type, so deletion is refused. Deleting the subject
        // first is what lets the next type delete succeed.
        assertError("该类型下存在分类条目，无法删除", call(HttpMethod.DELETE, "/api/subject/type?value=" + type, null));

        ok(delete("/api/subject/delete?subjectId=" + subject));
        ok(call(HttpMethod.DELETE, "/api/subject/type?value=" + type, null));
        // contains(label) also matches the renamed label, so this one check shows that both names
        // are gone.
        assertFalse(get("/api/subject/types").toJSONString().contains(label));
    }

    @Test
    void subjectsChildrenTreeAndDelete() throws Exception {
        String name = unique("分类");
        long type = type(unique("类型"));
        // save returns the new subject id, read through Number so any numeric JSON type widens to
        // long.
        long parent = ((Number) ok(post("/api/subject/save", "{\"name\":\"" + name + "\",\"type\":" + type + "}"))).longValue();
        long child = ((Number) ok(post("/api/subject/save", "{\"name\":\"子\",\"type\":" + type + ",\"parentSubjectId\":" + parent + "}"))).longValue();
        // Without parentSubjectId, children lists root subjects, and the new parent must be among
        // them.
        assertTrue(get("/api/subject/children").toJSONString().contains(name), "根分类");

        JSONArray tree = (JSONArray) ok(get("/api/subject/tree?type=" + type));
        // The type is fresh, so its tree holds exactly one root, with the child nested in that
        // root's children array.
        assertEquals(1, tree.size());
        assertEquals(parent, tree.getJSONObject(0).getLongValue("subjectId"));
        assertEquals(child, tree.getJSONObject(0).getJSONArray("children").getJSONObject(0).getLongValue("subjectId"));

        // 改名后子分类的全称随之更新
        ok(post("/api/subject/save", "{\"subjectId\":" + parent + ",\"name\":\"" + name + "改\"}"));
        JSONObject node = ((JSONArray) ok(get("/api/subject/children?parentSubjectId=" + parent))).getJSONObject(0);
        assertEquals(child, node.getLongValue("subjectId"));
        // fullName joins ancestor names with " / ", so renaming the parent to name plus 改 must
        // change the child's full name to "name改 / 子".
        assertEquals(name + "改 / 子", node.getString("fullName"));
        // The child was saved with the type and must report it back.
        assertEquals(type, node.getLongValue("type"));

        // The parent still has its child, so this delete is refused. The child is removed first.
        assertError("该分类下存在子分类，无法删除", delete("/api/subject/delete?subjectId=" + parent));
        ok(delete("/api/subject/delete?subjectId=" + child));
        ok(delete("/api/subject/delete?subjectId=" + parent));
        // Once both are deleted, the type's tree is empty.
        assertEquals(0, ((JSONArray) ok(get("/api/subject/tree?type=" + type))).size());
    }

    @Test
    void parentCannotBeItselfOrADescendant() throws Exception {
        // These subjects are saved with no type.
        long parent = ((Number) ok(post("/api/subject/save", "{\"name\":\"" + unique("分类") + "\"}"))).longValue();
        long child = ((Number) ok(post("/api/subject/save", "{\"name\":\"子\",\"parentSubjectId\":" + parent + "}"))).longValue();
        // Making the parent's parent its own child would form a cycle, so the save is refused.
        assertError("上级分类不能是自身或其下级分类", post("/api/subject/save", "{\"subjectId\":" + parent + ",\"name\":\"父\",\"parentSubjectId\":" + child + "}"));
        // A subject that names itself as parent gets the same refusal.
        assertError("上级分类不能是自身或其下级分类", post("/api/subject/save", "{\"subjectId\":" + child + ",\"name\":\"子\",\"parentSubjectId\":" + child + "}"));
        ok(delete("/api/subject/delete?subjectId=" + child));
        ok(delete("/api/subject/delete?subjectId=" + parent));
    }

    /** 新建分类类型，返回类型值 */
    private long type(String label) throws Exception {
        ok(post("/api/subject/type?label=" + label, null));
        for (Object o : (JSONArray) ok(get("/api/subject/types"))) {
            if (label.equals(((JSONObject) o).getString("label"))) {
                return ((JSONObject) o).getLongValue("value");
            }
        }
        // Reached only when no listed type carries the label just created.
        throw new AssertionError("type not found: " + label);
    }

    private static void assertError(String message, JSONObject r) {
        // The full response is passed as the failure message so a wrong code shows the whole
        // reply.
        assertEquals(500, r.getIntValue("code"), r.toJSONString());
        assertEquals(message, r.getString("message"));
    }
}
