/*
 * Holds a saved grid filter: its id, entity name, condition name and a ConditionEntry. It is
 * either built empty or filled from a persistence Record whose content column holds the condition
 * as JSON text.
 */
package com.dravovel.pojo;

import com.alibaba.fastjson.JSON;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.condition.ConditionEntry;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 *
 * 列表条件
 *
 */
@Data
@ApiModel("列表条件")
public class GridCondition {

    @ApiModelProperty("列表条件ID")
    Long gridConditionsId;

    @ApiModelProperty("实体名")
    String entityName;

    @ApiModelProperty("条件名")
    String conditionName;

    @ApiModelProperty("条件内容")
    ConditionEntry conditionEntry;

    public GridCondition() {

    }

    /**
     * The record must be non-null; content is parsed by fastjson into ConditionEntry, so malformed
     * JSON fails here.
     */
    public GridCondition(final Record record) {
        this.setGridConditionsId(record.id().getValue());
        this.setConditionName(record.getString("conditionName"));
        this.setConditionEntry(JSON.parseObject(record.getString("content"), ConditionEntry.class));
        this.setEntityName(record.getString("entityName"));
    }

}
