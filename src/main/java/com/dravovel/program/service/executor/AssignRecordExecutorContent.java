/*
 * Executor content holding one userId string; Lombok equality compares only that field, not
 * inherited fields.
 */
package com.dravovel.program.service.executor;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@EqualsAndHashCode
@ToString
class AssignRecordExecutorContent extends AbstractEventExecutorContent {

    String userId;

}
