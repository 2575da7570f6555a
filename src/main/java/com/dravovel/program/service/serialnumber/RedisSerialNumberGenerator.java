/*
 * Produces serial numbers for a field by keeping one counter per field in Redis. generate advances
 * that counter by the field's configured step and returns the result. reset overwrites the
 * counter, so later generate calls continue from the given value.
 */
package com.dravovel.program.service.serialnumber;

import com.dravovel.metadata.manage.field.Field;
import com.dravovel.system.components.Redis;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RedisSerialNumberGenerator implements SerialNumberGenerator{

    private final static Logger log= LoggerFactory.getLogger(RedisSerialNumberGenerator.class);

    @Resource
    Redis redis;


    @Override
    public Long generate(Field field) {
        String key=serialNumberFieldKey(field);
        // The step comes from the field's own serial-number settings, so counters of different
        // fields can advance by different amounts.
        return redis.increment(key,field.getSerialNumberExtra().getStep());
    }

    @Override
    public void reset(Field field, int resetValue) {
        redis.set(serialNumberFieldKey(field),resetValue);
    }

    /**
     * Redis key of a serial number field: "S#" + entity code + "#" + field name.
     * @param field
     * @return
     */
    private String serialNumberFieldKey(Field field){
        return "S#"+field.getEntityCode()+"#"+field.getName();
    }

}
