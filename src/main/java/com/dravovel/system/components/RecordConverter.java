/*
 * Turns a Recordable object into a Record. An object without an ID gets a new record for its
 * entity, and an object with an ID gets the stored record loaded by that ID. The object then
 * writes its values into whichever record was chosen.
 */
package com.dravovel.system.components;

import com.dravovel.core.LinkerDB;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.Recordable;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class RecordConverter {


    @Resource
    LinkerDB linkerDB;

    public Record record(Recordable obj){
        Record record=new Record(obj.getEntity());
        if(obj.getId()!=null){
            record=linkerDB.find(obj.getId());
        }
        obj.setRecordValue(record);
        return record;
    }
}
