/*
 * Selectable option pairing a numeric Long value with its display label.
 */
package com.dravovel.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Option {

    Long value;

    String label;

}
