/*
 * Lets Jackson write a Record as the map of its field values plus an "@metaentity" entry holding
 * the entity name, for example {"title":"x","@metaentity":{"name":"Task"}}.
 */
package com.dravovel.system.configs;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.dravovel.persistence.manage.Record;

import java.io.IOException;
import java.util.Map;

import org.springframework.boot.jackson.JsonComponent;

@JsonComponent
public class RecordSerializer extends StdSerializer<Record> {


    private static final long serialVersionUID = -877555577630507184L;

    public RecordSerializer() {
        super(Record.class);
    }

    @Override
    public void serialize(Record record, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        Map<String,Object> data=record.getData();
        JSONObject meta=new JSONObject();
        meta.put("name",record.getEntity().getName());
        data.put("@metaentity",meta);
        // writeObject hands the map back to Jackson, which serializes each value with its matching
        // serializer, so any nested Record goes through this class again.
        jsonGenerator.writeObject(data);
    }
}
