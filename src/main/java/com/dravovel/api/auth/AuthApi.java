/*
 * Exposes a single POST endpoint, /api/auth/login, that takes an account and password as request
 * parameters and hands them to AuthService.login, returning that call's R result unchanged.
 */
package com.dravovel.api.auth;

import com.dravovel.core.LinkerDB;
import com.dravovel.pojo.R;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/auth")
@Api(tags = "登录")
public class AuthApi {

    @Resource
    LinkerDB linkerDB;

    @Autowired
    AuthService authService;

    /**
     * Both parameters default to required, so Spring rejects a request missing either one before
     * this method runs.
     */
    @PostMapping("/login")
    @ApiOperation("登录")
    public R login(@RequestParam @ApiParam("登录名") String account, @RequestParam @ApiParam("登录密码") String password) {
        return authService.login(account, password);
    }
}
