/*
 * Lets Jackson read a Record from JSON. The incoming value is read as a tree, printed back to JSON
 * text, parsed by fastjson into an object, and wrapped in a new Record.
 */
package com.dravovel.system.configs;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.dravovel.persistence.manage.Record;

import java.io.IOException;

import org.springframework.boot.jackson.JsonComponent;

@JsonComponent
public class RecordDeserializer extends JsonDeserializer<Record> {

    @Override
    public Record deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        // Reading the tree accepts any JSON value, but the text must describe a JSON object for
        // parseObject to produce one.
        return new Record(JSON.parseObject(jsonParser.readValueAsTree().toString()));
    }

}
