/*
 * Value holder for a source field, a statistical method, a target field, a script and a condition
 * entry; Lombok generates accessors, equality over all five fields, and toString.
 */
package com.dravovel.program.service.executor;

import com.dravovel.pojo.component.StatisticalMethod;
import com.dravovel.pojo.condition.ConditionEntry;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@EqualsAndHashCode
@ToString
class FieldMatchingItem {

    String sourceField;

    StatisticalMethod method;

    String targetField;

    String script;

    ConditionEntry condition;
}
