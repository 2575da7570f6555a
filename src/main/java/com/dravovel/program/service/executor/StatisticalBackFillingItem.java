/*
 * Value holder for a source field, a statistical method and a target field, with Lombok-generated
 * accessors, equality over all three fields, and toString.
 */
package com.dravovel.program.service.executor;

import com.dravovel.pojo.component.StatisticalMethod;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@EqualsAndHashCode
@ToString
class StatisticalBackFillingItem {

    String sourceField;

    StatisticalMethod method;

    String targetField;
}
