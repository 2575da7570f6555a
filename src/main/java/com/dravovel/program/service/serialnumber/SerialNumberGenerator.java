/*
 * Contract for issuing per-field serial numbers and for setting a field's counter back to a chosen
 * value.
 */
package com.dravovel.program.service.serialnumber;

import com.dravovel.metadata.manage.field.Field;

public interface SerialNumberGenerator {

    Long generate(Field field);


    void reset(Field field,int resetValue);

}
