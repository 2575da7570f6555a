/*
 * One named data series of a chart, with its values in data.
 */
package com.dravovel.pojo.component;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.List;

@Data
@AllArgsConstructor
public class YAxisValue {

    String name;

    List<Object> data;

}
