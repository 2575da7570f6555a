/*
 * Checks that parameters set through the API read back and need a login, and that reads come from
 * a cache that the refresh endpoint clears. The test writes the parameters table directly with
 * JdbcTemplate so the stored value and the cached value differ. That lets it tell a cache hit (old
 * value) from a database read (new value).
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 系统参数：读取（带缓存）、全部读取、设置、刷新
 */
class SystemParametersTest extends LinkerTestBase {

    @Resource
    JdbcTemplate jdbcTemplate;

    @Test
    void setGetAllAndRefreshClearsTheCache() throws Exception {
        String name = unique("param");
        String getUrl = "/api/settings/systemParameters/getParameter?parameterName=" + name;
        // An unknown parameter reads as an empty JSON object, not null.
        assertEquals(new JSONObject(), ok(get(getUrl)));
        // The body maps the parameter name to its JSON value, and the second set overwrites it,
        // from a:1 to a:2.
        ok(post("/api/settings/systemParameters/setParameter", "{\"" + name + "\":{\"a\":1}}"));
        assertEquals(1, ((JSONObject) ok(get(getUrl))).getIntValue("a"));
        ok(post("/api/settings/systemParameters/setParameter", "{\"" + name + "\":{\"a\":2}}"));
        assertEquals(2, ((JSONObject) ok(get(getUrl))).getIntValue("a"));

        token = null;
        assertEquals(4011, get(getUrl).getIntValue("code"));
        // 全部参数含邮箱密码、企业 appKey，同样需要登录
        assertEquals(4011, get("/api/settings/systemParameters/getAllParameter").getIntValue("code"));
        // Restores the admin login after the unauthenticated checks.
        token = adminToken;
        JSONObject all = (JSONObject) ok(get("/api/settings/systemParameters/getAllParameter"));
        assertEquals(2, all.getJSONObject(name).getIntValue("a"));
        // The result also holds the enterprise parameter, not only the one set here.
        assertTrue(all.containsKey("enterprise"), all.toJSONString());

        // 绕过接口改库：缓存中仍是旧值，刷新后读到新值
        jdbcTemplate.update("update system_parameters set PARAMETER_VALUE = '{\"a\":3}' where PARAMETER_NAME = ?", name);
        // The value is still 2 after the direct write, so it was served from the cache.
        assertEquals(2, ((JSONObject) ok(get(getUrl))).getIntValue("a"));
        token = null;
        // refresh is called with no token and must still succeed.
        ok(post("/api/settings/systemParameters/refresh", null));
        token = adminToken;
        // After the refresh the read goes to the table and sees 3.
        assertEquals(3, ((JSONObject) ok(get(getUrl))).getIntValue("a"));
    }
}
