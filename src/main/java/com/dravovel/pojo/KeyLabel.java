/*
 * String key with a display label, built through the all-args constructor.
 */
package com.dravovel.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class KeyLabel {

    String key;

    String label;

}
