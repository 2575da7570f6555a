/*
 * Recursive navigation menu entry: type is entity, link or dir, and it goes with entityName for
 * entity pages, url for links and children for directories; each entry also has a label and an
 * icon.
 */
package com.dravovel.pojo.navigation;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel(value = "导航项")
@Data
public class NavigationItem {
    @ApiModelProperty(value = "导航项ID")
    String id;

    @ApiModelProperty(value = "类型 entity|link|dir")
    String type;

    @ApiModelProperty(value = "实体名")
    String entityName;

    @ApiModelProperty(value = "链接地址")
    String url;

    @ApiModelProperty(value = "显示名")
    String label;

    @ApiModelProperty(value = "图标")
    String icon;

    @ApiModelProperty(value = "子导航项")
    List<NavigationItem> children;
}
