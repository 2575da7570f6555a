/*
 * Exposes the system endpoints under /api/system: an initialization status probe, the init call,
 * license lookup and usage figures. Status, init and queryUsageStatus carry @IgnoreToken while
 * queryLicense does not. Init and usage go to SystemService and the license to
 * CentreRemoteService, while status combines SystemService usage data with a direct User-table
 * query through LinkerDB.
 */
package com.dravovel.api.system;

import com.dravovel.core.LinkerDB;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.R;
import com.dravovel.pojo.authorization.UsageStatus;
import com.dravovel.pojo.common.SystemInitializationParameters;
import com.dravovel.program.service.CentreRemoteService;
import com.dravovel.system.annotations.IgnoreToken;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/system")
@Api(tags = "系统")
public class SystemApi {

    @Resource
    LinkerDB linkerDB;
    @Resource
    SystemService systemService;
    @Resource
    CentreRemoteService centreRemoteService;

    @GetMapping("/status")
    @ApiOperation(value = "查询系统初始化状态")
    @IgnoreToken
    public R status() {
        UsageStatus usageStatus = systemService.queryUsageStatus();
        // The user-limit check runs first, so an over-limit system reports USER_OVER_LIMIT even
        // when users exist. Only a strictly greater count trips it: userNum 10 with 11 used does,
        // while 10 of 10 falls through to the User check.
        if (usageStatus.getUsedUserNum() > usageStatus.getUserNum()) {
            return R.success("USER_OVER_LIMIT");
        }

        List<Record> records = linkerDB.queryNoPermission("select userId from User").records();
        return R.success(records.isEmpty() ? "VACANT" : "INITIALIZED");
    }

    @PostMapping("/init")
    @ApiOperation(value = "系统初始化")
    @IgnoreToken
    public R init(@RequestBody SystemInitializationParameters parameters) {
        systemService.init(parameters);
        return R.success();
    }

    @PostMapping("/queryLicense")
    @ApiOperation(value = "查询授权信息")
    public R queryLicense() {
        return R.success(centreRemoteService.queryLicense());
    }

    @PostMapping("/queryUsageStatus")
    @ApiOperation(value = "查询系统使用情况")
    @IgnoreToken
    public R queryUsageStatus() {
        return R.success(systemService.queryUsageStatus());
    }

}
