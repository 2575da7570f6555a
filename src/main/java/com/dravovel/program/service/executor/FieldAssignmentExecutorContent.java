/*
 * Executor content holding a list of field assignment rules; Lombok equality and hashCode compare
 * only that list, not inherited fields.
 */
package com.dravovel.program.service.executor;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@EqualsAndHashCode
@ToString
class FieldAssignmentExecutorContent extends AbstractEventExecutorContent {

    List<FieldAssignmentRule> rules;

}
