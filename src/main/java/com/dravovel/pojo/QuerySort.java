/*
 * One sort instruction for a query: the field to order by and the direction, asc or desc.
 */
package com.dravovel.pojo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("排序")
public class QuerySort {

    @ApiModelProperty("排序字段")
    String field;

    @ApiModelProperty("排序方式 asc|desc")
    String order;

}
