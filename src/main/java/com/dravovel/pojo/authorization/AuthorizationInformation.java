/*
 * Authorization details of the enterprise: its id, its name and the number of users it may have.
 */
package com.dravovel.pojo.authorization;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 授权信息
 */
@Data
@NoArgsConstructor
public class AuthorizationInformation {

    /**
     * 本地缺省授权的用户数
     */
    public static final int DEFAULT_USER_NUM = 10;

    String enterpriseId;

    String enterpriseName;

    /**
     * Both constructors leave this at the default of 10; only the setter changes it.
     */
    int userNum = DEFAULT_USER_NUM;

    /**
     * 本地缺省授权
     */
    public AuthorizationInformation(String enterpriseId, String enterpriseName) {
        this.enterpriseId = enterpriseId;
        this.enterpriseName = enterpriseName;
    }
}
