/*
 * Initializes the system once and enforces the licensed user limit. init refuses to run when any
 * User row exists. Otherwise, acting as the system user, it registers the enterprise with the
 * centre service, inserts the first administrator and stores the enterprise parameter.
 * queryUsageStatus pairs the centre's licensed user count with a count of every User row, and
 * checkTheNumberOfUsers throws once that count reaches the limit.
 */
package com.dravovel.api.system;

import cn.hutool.crypto.digest.MD5;

import com.alibaba.fastjson.JSONObject;
import com.dravovel.api.dept.DeptService;
import com.dravovel.api.role.RoleService;
import com.dravovel.api.settings.systemparameters.SystemParametersService;
import com.dravovel.api.user.UserService;
import com.dravovel.core.LinkerDB;
import com.dravovel.exception.LinkerApplicationException;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.authorization.AuthorizationInformation;
import com.dravovel.pojo.authorization.UsageStatus;
import com.dravovel.pojo.common.SystemInitializationParameters;
import com.dravovel.program.service.CentreRemoteService;
import com.dravovel.system.UserContext;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class SystemService {

    @Resource
    CentreRemoteService centreRemoteService;
    @Resource
    SystemParametersService systemParametersService;
    @Resource
    LinkerDB linkerDB;

    public void init(SystemInitializationParameters initializationParameters) {
        // 已有用户即已初始化（与 /api/system/status 的判断一致）
        if (!linkerDB.queryNoPermission("select userId from User").records().isEmpty()) {
            throw new LinkerApplicationException("系统已初始化");
        }
        // Every later step in this method runs as the system user, since no one has logged in yet.
        UserContext.setUser(UserService.SYSTEM);

        //系统初始化提交企业信息到中心服务
        centreRemoteService.submitEnterprise(initializationParameters.getEnterpriseName());

        //创建应用系统管理员
        Record adminRecord = new Record("User");
        adminRecord.setString("loginName", initializationParameters.getAdminLoginName());
        // Only the MD5 hex digest of the password is stored, never the plain text.
        adminRecord.setString("passwd", MD5.create().digestHex(initializationParameters.getAdminPassword()));
        adminRecord.setString("email", initializationParameters.getAdminEmail());
        adminRecord.setString("mobilePhone", initializationParameters.getAdminMobilePhone());
        adminRecord.setString("userName", initializationParameters.getAdminName());
        // The first administrator is placed in the root department and holds only the admin role.
        adminRecord.setId("dept", DeptService.ROOT_DEPT);
        adminRecord.set("roleList", new ID[]{RoleService.ADMIN_ROLE});
        linkerDB.insert(adminRecord);

        //设置企业参数
        JSONObject enterprise = new JSONObject();
        // The enterprise id and appKey are read back from the existing parameters; only the name
        // comes from the request.
        enterprise.put("id", systemParametersService.getEnterpriseId());
        enterprise.put("name", initializationParameters.getEnterpriseName());
        enterprise.put("appKey", systemParametersService.getAppKey());
        systemParametersService.setParameter("enterprise", enterprise);
    }

    public UsageStatus queryUsageStatus() {
        AuthorizationInformation authorizationInformation = centreRemoteService.queryLicense();
        // Counts every User row with no filter, so the used number is all users ever inserted and
        // still present.
        int usedUserNum = linkerDB.queryNoPermission("select userId from User").records().size();
        return new UsageStatus(authorizationInformation.getUserNum(), usedUserNum);
    }

    /**
     * 检查用户数量是否达到上限
     */
    public void checkTheNumberOfUsers() {
        UsageStatus usageStatus = queryUsageStatus();
        // Because the test is >=, the check blocks the user that would exceed the limit. With a
        // limit of 10 and 10 existing users it throws, and with 9 it passes; a limit of 0 always
        // throws.
        if (usageStatus.getUsedUserNum() >= usageStatus.getUserNum()) {
            throw new LinkerApplicationException("用户数量已达上限, 请到系统设置页联系客服");
        }
    }

}
