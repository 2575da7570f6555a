/*
 * One rule: source field or script into targetField, optionally unique.
 */
package com.dravovel.program.service.executor;

import lombok.Data;

@Data
class CreateRecordItem {
    String targetField;
    String fromField;
    String fromScript;
    boolean uniqueness;
}
