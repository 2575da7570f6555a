/*
 * Pairs a grid column's field name with a fun string for grouped statistics; the constructor
 * declares its parameter names so bean-aware deserializers can build it.
 */
package com.dravovel.pojo.gridstatisticsfield;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 列表的列，分组统计
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"fieldName", "fun"})))
public class GridStatisticsField {
    String fieldName;
    String fun;
}
