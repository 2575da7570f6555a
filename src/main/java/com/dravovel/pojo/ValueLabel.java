/*
 * String value with a display label, with both no-args and all-args constructors.
 */
package com.dravovel.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValueLabel {

    String value;

    String label;

}
