/*
 * Issues and checks HS256-signed login tokens that carry a user ID string and expire one day after
 * they are issued. The signing key is a static byte array, filled when Spring injects jwt.secret
 * into this component. The static methods therefore depend on that bean having been created first.
 */
package com.dravovel.util;

import cn.hutool.jwt.JWT;
import cn.hutool.jwt.JWTUtil;
import cn.hutool.jwt.signers.JWTSignerUtil;

import com.dravovel.metadata.manage.ID;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 登录token的签发与校验
 */
@Component
public class JwtUtil {

    /**
     * token有效期：1天
     */
    private static final long EXPIRE_MILLIS = 24 * 60 * 60 * 1000L;

    private static byte[] key;

    @Value("${jwt.secret}")
    public void setSecret(String secret) {
        key = secret.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 为用户签发token
     */
    public static String sign(ID userId) {
        return JWT.create()
                .setPayload("userId", userId.getValue().toString())
                .setExpiresAt(new Date(System.currentTimeMillis() + EXPIRE_MILLIS))
                .setKey(key)
                .sign();
    }

    /**
     * 校验签名和有效期，返回token中的用户ID，无效返回null
     */
    public static ID getUserId(String token) {
        try {
            // 按签发时的算法校验，不取 token 头中声明的算法
            JWT jwt = JWTUtil.parseToken(token).setSigner(JWTSignerUtil.hs256(key));
            // validate(0) checks the signature and the time claims with no clock leeway. A bad
            // signature, an expired token, a missing userId claim or malformed text all end in the
            // catch and return null.
            return jwt.validate(0) ? ID.id(jwt.getPayload("userId").toString()) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
