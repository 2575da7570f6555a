/*
 * Checks how the web layer treats tokens, how it maps exceptions to results, and how the licence
 * falls back. Tokens are built with hutool JWT, and the secret comes from the jwt.secret property.
 * That lets the test forge tokens that differ from a valid one only in expiry or signing key, and
 * expect 4011 for each. It also checks that a no-token endpoint still answers, and that an unknown
 * entity gives code 500 with the exception message. The licence and usage calls must report
 * DEFAULT_USER_NUM and the configured enterprise id.
 */
package com.dravovel.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.jwt.JWT;
import cn.hutool.jwt.JWTUtil;

import com.alibaba.fastjson.JSONObject;
import com.dravovel.LinkerTestBase;
import com.dravovel.api.settings.systemparameters.SystemParametersService;
import com.dravovel.pojo.authorization.AuthorizationInformation;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;

/**
 * Web 层：token 校验、@IgnoreToken、异常转为 R；授权信息回退到本地缺省授权
 */
class WebLayerTest extends LinkerTestBase {

    @Value("${jwt.secret}")
    String secret;

    @Resource
    SystemParametersService systemParametersService;

    @Test
    void tokenIsCheckedUnlessIgnored() throws Exception {
        // The userId claim is copied from the admin token, so the forged tokens name a real user.
        String adminId = JWTUtil.parseToken(adminToken).getPayload("userId").toString();
        // A token sent with a "Bearer " prefix is accepted.
        token = "Bearer " + adminToken;
        ok(post("/api/system/queryLicense", null));

        // 过期的 token、别的密钥签发的 token
        token = JWT.create().setPayload("userId", adminId).setExpiresAt(new Date(System.currentTimeMillis() - 60000))
                .setKey(secret.getBytes(StandardCharsets.UTF_8)).sign();
        // This token expired one minute ago, even though it is signed with the right secret.
        assertEquals(4011, post("/api/system/queryLicense", null).getIntValue("code"));
        token = JWT.create().setPayload("userId", adminId).setExpiresAt(new Date(System.currentTimeMillis() + 60000))
                .setKey("another-secret".getBytes(StandardCharsets.UTF_8)).sign();
        // This token has a valid expiry but is signed with a different key.
        assertEquals(4011, post("/api/system/queryLicense", null).getIntValue("code"));

        // @IgnoreToken
        token = null;
        // The status endpoint answers with no token at all.
        assertEquals("INITIALIZED", ok(get("/api/system/status")));
    }

    @Test
    void exceptionsBecomeErrorResults() throws Exception {
        // An unknown entity name in the path surfaces as code 500, with the exception message
        // passed through unchanged.
        JSONObject r = post("/api/generic/NoSuchEntity/list", "{\"page\":1,\"pageSize\":10,\"columns\":[]}");
        assertEquals(500, r.getIntValue("code"));
        assertEquals("Unknown entity: NoSuchEntity", r.getString("message"));
    }

    @Test
    void licenceFallsBackToTheLocalDefault() throws Exception {
        // centre 拒绝授权查询，使用本地缺省授权
        JSONObject license = (JSONObject) ok(post("/api/system/queryLicense", null));
        // The licence reports the default user count and the locally configured enterprise id.
        assertEquals(AuthorizationInformation.DEFAULT_USER_NUM, license.getIntValue("userNum"));
        assertEquals(systemParametersService.getEnterpriseId(), license.getString("enterpriseId"));
        // Usage reports the same fallback user limit.
        assertEquals(AuthorizationInformation.DEFAULT_USER_NUM,
                ((JSONObject) ok(post("/api/system/queryUsageStatus", null))).getIntValue("userNum"));
    }
}
