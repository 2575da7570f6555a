/*
 * Mail server settings: the host plus the login user name and password.
 */
package com.dravovel.pojo.systemparameters;

import lombok.Data;

/**
 * 邮件参数
 */
@Data
public class EmailParameters {

    String host;

    String userName;

    String password;

}
