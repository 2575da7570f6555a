/*
 * Role summary exposed through the API, holding the role id, name and description as documented by
 * the Swagger model annotations.
 */
package com.dravovel.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "角色")
@Data
public class RoleDTO {

    @ApiModelProperty(value = "角色ID")
    Long roleId;

    @ApiModelProperty(value = "角色名")
    String roleName;

    @ApiModelProperty(value = "描述")
    String desc;

}
