/*
 * Base type whose subclasses supply an ID, an entity name and setRecordValue taking a Record.
 */
package com.dravovel.pojo;

import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;

public abstract class Recordable {

    public abstract ID getId();

    public abstract void setRecordValue(Record r);

    public abstract String getEntity();

}
