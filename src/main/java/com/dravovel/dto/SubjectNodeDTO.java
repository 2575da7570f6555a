/*
 * Recursive category tree node carrying its own name, a full name and type, with child categories
 * in children.
 */
package com.dravovel.dto;

import java.util.List;

import lombok.Data;

/**
 * 分类树节点
 */
@Data
public class SubjectNodeDTO {

    Long subjectId;

    String name;

    String fullName;

    Long type;

    List<SubjectNodeDTO> children;

}
