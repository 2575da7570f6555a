/*
 * Recursive department tree node; children holds the sub-departments in the same shape.
 */
package com.dravovel.dto;

import java.util.List;

import lombok.Data;

/**
 * 部门树节点
 */
@Data
public class DeptNodeDTO {

    Long deptId;

    String deptName;

    List<DeptNodeDTO> children;

}
