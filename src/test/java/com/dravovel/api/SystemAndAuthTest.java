/*
 * Checks system status, licence and usage after initialization, and the login and token rules on
 * the API. Tests set the shared token field to choose what is sent: null sends none, and any
 * string is sent as the token. A failed login answers 401, while a missing or unparsable token on
 * a guarded call answers 4011. status and queryUsageStatus answer without a token, and a second
 * init is refused.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;

import org.junit.jupiter.api.Test;

/**
 * 系统初始化、授权、登录与 token
 */
class SystemAndAuthTest extends LinkerTestBase {

    @Test
    void statusLicenseAndUsageAfterInit() throws Exception {
        assertEquals("INITIALIZED", ok(get("/api/system/status")));
        JSONObject license = (JSONObject) ok(post("/api/system/queryLicense", null));
        assertEquals("测试企业", license.getString("enterpriseName"));
        // queryUsageStatus is then called with no token and must still answer.
        token = null;
        JSONObject usage = (JSONObject) ok(post("/api/system/queryUsageStatus", null));
        // Usage reports the same userNum limit as the licence.
        assertEquals(license.getIntValue("userNum"), usage.getIntValue("userNum"));
        assertNotNull(usage.get("usedUserNum"));
    }

    @Test
    void loginTokenIsRequiredOnApi() throws Exception {
        // A wrong password gives 401, which is distinct from the 4011 given for a missing or bad
        // token.
        assertEquals(401, login("admin", "wrong").getIntValue("code"));
        token = (String) ok(login("admin", "admin123"));
        ok(post("/api/system/queryLicense", null));
        token = null;
        assertEquals(4011, post("/api/system/queryLicense", null).getIntValue("code"));
        token = "not-a-token";
        assertEquals(4011, post("/api/system/queryLicense", null).getIntValue("code"));
    }

    @Test
    void initAgainAfterInitIsRefused() throws Exception {
        token = null;
        JSONObject r = post("/api/system/init", "{\"enterpriseName\":\"别家\",\"adminLoginName\":\"admin2\",\"adminPassword\":\"pw123456\"}");
        assertEquals("系统已初始化", r.getString("message"));
        // The refused init created no admin2, so logging in with its password fails.
        assertEquals(401, login("admin2", "pw123456").getIntValue("code"));
    }
}
