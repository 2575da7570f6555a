/*
 * Pairs the allowed user count with the number of users already in use.
 */
package com.dravovel.pojo.authorization;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 系统使用情况
 */
@Data
@AllArgsConstructor
public class UsageStatus {

    int userNum;

    int usedUserNum;

}
