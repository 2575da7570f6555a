/*
 * An entity that can be related to, together with the reference fields through which the relation
 * is made.
 */
package com.dravovel.pojo.relatemenus;

import com.dravovel.dto.EntityInfoDTO;
import com.dravovel.dto.FieldInfoDTO;

import lombok.Data;

import java.util.List;

/**
 * 可关联的实体及其引用字段
 */
@Data
public class RelateMeta {

    EntityInfoDTO entity;

    List<FieldInfoDTO> fields;

}
