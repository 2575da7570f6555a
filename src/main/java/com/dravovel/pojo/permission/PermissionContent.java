/*
 * Pairs an integer depth with an extra ConditionEntry; Lombok supplies accessors, equality,
 * hashing and a two-argument constructor.
 */
package com.dravovel.pojo.permission;

import com.dravovel.pojo.condition.ConditionEntry;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 数据权限内容
 */
@Data
@AllArgsConstructor
public class PermissionContent {
    int depth;

    ConditionEntry extras;
}
