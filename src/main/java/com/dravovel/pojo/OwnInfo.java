/*
 * Owner user and department ids and names plus avatar; Lombok generates accessors.
 */
package com.dravovel.pojo;

import lombok.Data;

@Data
public class OwnInfo {

    String avatar;

    Long ownUserId;

    String ownUserName;

    Long ownDeptId;

    String ownDeptName;

}
