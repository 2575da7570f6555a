/*
 * Create-record executor content: the target entity name and its field rules.
 */
package com.dravovel.program.service.executor;

import java.util.List;

import lombok.Data;

@Data
class CreateRecordExecutorContent extends AbstractEventExecutorContent {
    String targetEntity;
    List<CreateRecordItem> rules;
}
