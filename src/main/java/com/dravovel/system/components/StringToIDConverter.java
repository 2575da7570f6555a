package com.dravovel.system.components;

import com.dravovel.metadata.manage.ID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class StringToIDConverter implements Converter<String, ID> {


    @Override
    public ID convert(String s) {
        // Null or empty text yields null instead of an exception, while non-numeric text still
        // makes Long.parseLong throw NumberFormatException.
        if(StringUtils.isEmpty(s)){
            return null;
        }
        // For example, "42" becomes ID.id(42L).
        return ID.id(Long.parseLong(s));
    }
}
