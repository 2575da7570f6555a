/*
 * Request for a paged grid query: page and size, sort, filter conditions, columns to return and a
 * recycle-bin flag.
 */
package com.dravovel.pojo;

import com.dravovel.pojo.condition.ConditionEntry;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("查询参数")
public class QueryParam {

    /**
     * A primitive int, so an absent page reads as 0, not null.
     */
    @ApiModelProperty("当前页")
    int page;

    @ApiModelProperty("页大小")
    int pageSize;

    @ApiModelProperty("排序")
    QuerySort sort;

    @ApiModelProperty("查询条件")
    ConditionEntry conditionEntry;

    @ApiModelProperty("查询列")
    List<GridColumn> columns;

    /**
     * A Boolean, so it can stay null, apart from false.
     */
    @ApiModelProperty("是否检查回收站")
    Boolean checkRecycleBin;

}
