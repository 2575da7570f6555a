/*
 * Request body for saving a category: a null subjectId creates a new category, type refers to a
 * dictionary option id, and parentSubjectId places it under another category.
 */
package com.dravovel.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@ApiModel(value = "分类")
@Data
public class SubjectDTO {

    @ApiModelProperty(value = "分类ID, 为空时新建")
    Long subjectId;

    @ApiModelProperty(value = "名称")
    String name;

    @ApiModelProperty(value = "分类类型(字典选项ID)")
    Long type;

    @ApiModelProperty(value = "上级分类ID")
    Long parentSubjectId;

}
