/*
 * Tests for the open API: an administrator creates keys bound to a user, and calls under /open/api
 * then run as that user when the key is sent in the X-API-Key header. One test follows a key from
 * generation and listing through record create, read, list and delete. It then checks that a
 * missing, wrong, disabled or deleted key is refused with code 4012, and that a non-admin user
 * gets 4031 on the key management endpoints. A second test checks that a key is refused once its
 * expiry time has passed.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * 开放 API：Key 管理（仅管理员）与按 X-API-Key 调用 /open/api
 */
class OpenApiTest extends LinkerTestBase {

    @Test
    void keysGuardTheOpenApiAsTheBoundUser() throws Exception {
        String entity = unique("Open");
        int code = entity(entity, null);
        field(code, "title", "text", null);
        // The role grants the C, R and D entries for the new entity's code, each with depth 4, so
        // the bound user can save, read and delete its records.
        long roleId = roleWith("{\"" + code + "C\":{\"depth\":4},\"" + code + "R\":{\"depth\":4},\"" + code + "D\":{\"depth\":4}}");
        String account = unique("u");
        long userId = user(account, 10040000000000000L, roleId);

        // Key generation runs under the shared token and returns the new key string.
        String key = (String) ok(post("/api/openapi/key/generate?bindUser=" + userId + "&description=测试", null));
        JSONObject listed = null;
        for (Object o : (JSONArray) ok(get("/api/openapi/key/list"))) {
            // The loop keeps the last listed entry whose keyValue matches the new key, and listed
            // stays null if none matches.
            listed = key.equals(((JSONObject) o).getString("keyValue")) ? (JSONObject) o : listed;
        }
        assertEquals(true, listed.getBoolean("enabled"));
        assertEquals(userId, listed.getJSONObject("bindUser").getLongValue("value"));
        // The key's id is needed for the toggle and delete calls below.
        long keyId = listed.getJSONObject("openApiKeyId").getLongValue("value");

        // 以绑定用户的身份新建、查询
        long id = ((JSONObject) ok(open(HttpMethod.POST, "/open/api/record/save", key,
                "{\"title\":\"开放\",\"@metaentity\":{\"name\":\"" + entity + "\"}}"))).getLongValue("value");
        JSONObject record = (JSONObject) ok(open(HttpMethod.GET, "/open/api/record?id=" + id, key, null));
        assertEquals("开放", record.getString("title"));
        // The record made through the key is owned by the bound user, not by the administrator.
        assertEquals(userId, record.getJSONObject("ownUser").getLongValue("value"));
        String listQuery = "{\"page\":1,\"pageSize\":10,\"columns\":[{\"name\":\"title\"}]}";
        assertEquals(1, ((JSONObject) ok(open(HttpMethod.POST, "/open/api/" + entity + "/list", key, listQuery))).getIntValue("total"));

        // 无 Key、错误 Key、停用的 Key
        assertEquals(4012, open(HttpMethod.POST, "/open/api/" + entity + "/list", null, listQuery).getIntValue("code"));
        // A key with extra characters in front is treated the same as no key.
        assertEquals(4012, open(HttpMethod.POST, "/open/api/" + entity + "/list", "bad" + key, listQuery).getIntValue("code"));
        ok(call(HttpMethod.PUT, "/api/openapi/key/toggle?id=" + keyId + "&enabled=false", null));
        // A disabled key is refused with 4012 until it is enabled again by the next toggle.
        assertEquals(4012, open(HttpMethod.GET, "/open/api/record?id=" + id, key, null).getIntValue("code"));
        ok(call(HttpMethod.PUT, "/api/openapi/key/toggle?id=" + keyId + "&enabled=true", null));
        ok(open(HttpMethod.DELETE, "/open/api/record/delete?ids=" + id, key, null));
        // Once the record is deleted, reading it with a valid key gives 404 rather than 4012.
        assertEquals(404, open(HttpMethod.GET, "/open/api/record?id=" + id, key, null).getIntValue("code"));

        // Key 管理仅限管理员
        token = (String) ok(login(account, "pw123456"));
        assertEquals(4031, get("/api/openapi/key/list").getIntValue("code"));
        assertEquals(4031, call(HttpMethod.DELETE, "/api/openapi/key/delete?id=" + keyId, null).getIntValue("code"));
        // Switching back to the admin token is needed for the delete to succeed.
        token = adminToken;
        ok(delete("/api/openapi/key/delete?id=" + keyId));
        // Deleting the key makes it fail in the same way as an unknown key.
        assertEquals(4012, open(HttpMethod.GET, "/open/api/record?id=" + id, key, null).getIntValue("code"));
    }

    @Test
    void keyPastItsExpiryTimeIsRefused() throws Exception {
        long userId = user(unique("u"), 10040000000000000L);
        // Worked example: the expiry is set 2000 ms ahead, and the format keeps whole seconds
        // only.
        String expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 2000));
        String key = (String) ok(post("/api/openapi/key/generate?bindUser=" + userId + "&expireTime=" + expire, null));
        // Before expiry, any reply other than 4012 passes, since only whether the key is accepted
        // is being checked.
        assertNotEquals(4012, open(HttpMethod.GET, "/open/api/record?id=" + userId, key, null).getIntValue("code"));
        // Sleeping 3000 ms passes the expiry with about a second to spare.
        Thread.sleep(3000);
        assertEquals(4012, open(HttpMethod.GET, "/open/api/record?id=" + userId, key, null).getIntValue("code"));
    }

    /** 带 X-API-Key 调用开放接口 */
    private JSONObject open(HttpMethod method, String url, String key, String body) throws Exception {
        // The content type is always JSON, even when no body is sent.
        MockHttpServletRequestBuilder builder = request(method, url).contentType(MediaType.APPLICATION_JSON);
        if (key != null) {
            // With a null key the header is left out, which is how the test covers calls without a
            // key.
            builder.header("X-API-Key", key);
        }
        if (body != null) {
            builder.content(body);
        }
        // The reply body is read as UTF-8 so the Chinese values in records compare correctly.
        return JSON.parseObject(mvc.perform(builder).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }
}
