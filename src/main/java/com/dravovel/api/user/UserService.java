/*
 * Manages User records. It looks up users by login name and password hash, and hooks into the
 * generic entity save flow: new users are first checked against the allowed user count, changed
 * passwords are stored as MD5 hex, and the user cache is emptied after each save.
 */
package com.dravovel.api.user;

import cn.hutool.crypto.digest.MD5;

import com.dravovel.api.system.SystemService;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.program.cache.UserCache;
import com.dravovel.program.service.GeneralEntityService;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service("UserService")
public class UserService extends GeneralEntityService {

    /**
     * 系统用户（初始化等系统操作时使用），User 中没有对应记录
     */
    public static final ID SYSTEM = ID.id(10010000000000000L);

    @Resource
    SystemService systemService;

    @Resource
    UserCache userCache;

    /**
     * 按登录名和密码(MD5)查找用户，找不到返回 null
     */
    public Record findUser(String account, String md5Password) {
        // Runs without permission filtering and selects only userId, so the caller must pass the
        // password already hashed to MD5 hex, matching what createOrUpdateBefore stores.
        return linkerDB.queryNoPermission("select userId from User where loginName = ? and passwd = ?", account, md5Password).record();
    }

    @Override
    protected void createOrUpdateBefore(Record record) {
        if (record.id() == null) {
            // 新建用户前检查用户数量
            systemService.checkTheNumberOfUsers();
        }
        // 修改了密码则保存 MD5（原样传回已保存的密码时不再处理）
        String passwd = record.getString("passwd");
        if (record.isModified("passwd") && StringUtils.isNotEmpty(passwd)) {
            // For an existing user the stored hash is read; if the incoming value equals it, the
            // client sent back the saved hash, and hashing it again would break the login. New
            // users are always hashed.
            Record stored = record.id() == null ? null : linkerDB.find(record.id(), false, "passwd");
            if (stored == null || !passwd.equals(stored.getString("passwd"))) {
                record.setString("passwd", MD5.create().digestHex(passwd));
            }
        }
    }

    /**
     * Runs after every create or update, whichever fields changed.
     */
    @Override
    protected void createOrUpdateAfter(Record record, boolean isCreate) {
        // 部门、角色等可能已变化
        userCache.clearCache();
    }
}
