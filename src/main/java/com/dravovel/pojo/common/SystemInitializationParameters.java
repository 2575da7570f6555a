/*
 * Input for first-time system setup: the enterprise name plus the login name, password, email,
 * mobile phone and display name of the administrator account.
 */
package com.dravovel.pojo.common;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("系统初始化参数")
@Data
public class SystemInitializationParameters {

    @ApiModelProperty("企业名称")
    String enterpriseName;

    @ApiModelProperty("管理员登录名")
    String adminLoginName;

    @ApiModelProperty("管理员密码")
    String adminPassword;

    @ApiModelProperty("管理员邮箱")
    String adminEmail;

    @ApiModelProperty("管理员手机号")
    String adminMobilePhone;

    @ApiModelProperty("管理员姓名")
    String adminName;

}
