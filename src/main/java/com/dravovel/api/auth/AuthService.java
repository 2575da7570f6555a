/*
 * Checks a login by hashing the given password with MD5 and asking UserService for a user matching
 * the account and that hash. It returns an error result if there is no match, or a success result
 * carrying a JWT built from the user's id.
 */
package com.dravovel.api.auth;

import cn.hutool.crypto.digest.MD5;

import com.dravovel.api.settings.systemparameters.SystemParametersService;
import com.dravovel.api.user.UserService;
import com.dravovel.core.LinkerDB;
import com.dravovel.enums.ResultCodeEnum;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.R;
import com.dravovel.program.service.CentreRemoteService;
import com.dravovel.util.JwtUtil;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthService {

    @Autowired
    UserService userService;

    @Resource
    CentreRemoteService centreRemoteService;

    @Resource
    SystemParametersService systemParametersService;

    @Resource
    LinkerDB linkerDB;

    public R login(String account, String password) {
        // The password is never compared in plain form; findUser receives its hex MD5 digest.
        Record user = userService.findUser(account, MD5.create().digestHex(password));
        // A null here covers both an unknown account and a wrong password, so callers cannot tell
        // the two apart.
        if (user == null) {
            return R.error(ResultCodeEnum.LOGIN_ERROR);
        }
        // The token is signed over the matched record's id only.
        String token = JwtUtil.sign(user.id());
        return R.success(token);
    }
}
