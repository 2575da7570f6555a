/*
 * Gauge chart data: the current value together with the scale's minimum and maximum.
 */
package com.dravovel.pojo.component;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.math.BigDecimal;

@Data
@AllArgsConstructor
public class GaugeResult {

    BigDecimal value;

    BigDecimal minValue;

    BigDecimal maxValue;

}
