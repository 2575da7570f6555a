/*
 * Groups a record's title, owner details and entity info in one Lombok bean.
 */
package com.dravovel.pojo;

import com.dravovel.dto.EntityInfoDTO;

import lombok.Data;

@Data
public class RecordBaseInfo {

    OwnInfo ownInfo;

    String title;

    EntityInfoDTO entityInfo;

}
