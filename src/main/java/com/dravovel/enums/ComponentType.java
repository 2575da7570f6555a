package com.dravovel.enums;

/**
 *
 * 组件类型
 *
 */
public enum ComponentType {

    // 饼图
    PIE,

    // 折线图
    LINE,

    // 柱状图
    BAR,

    // 数字
    NUMBER,

    // 表格
    TABLE;

}
