/*
 * Named group of navigation entries, with an internal name, a display label and the items listed
 * under it.
 */
package com.dravovel.pojo.navigation;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel(value = "导航分组")
@Data
public class NavigationGroup {
    @ApiModelProperty(value = "分组名")
    String groupName;

    @ApiModelProperty(value = "分组显示名")
    String groupLabel;

    @ApiModelProperty(value = "导航项")
    List<NavigationItem> items;
}
