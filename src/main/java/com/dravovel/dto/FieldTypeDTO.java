/*
 * Name and display label pair describing one field type, built through the all-args constructor.
 */
package com.dravovel.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 字段类型
 */
@Data
@AllArgsConstructor
public class FieldTypeDTO {

    String name;

    String label;

}
