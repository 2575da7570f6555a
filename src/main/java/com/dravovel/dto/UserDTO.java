/*
 * Lightweight user view whose constructor resolves the user's name and avatar for a given ID.
 */
package com.dravovel.dto;

import com.dravovel.metadata.manage.ID;
import com.dravovel.program.cache.UserCache;
import com.dravovel.system.Beans;

import lombok.Data;

/**
 * 用户
 */
@Data
public class UserDTO {

    Long userId;

    String userName;

    String avatar;

    public UserDTO(ID id) {
        // Fetched through Beans because the DTO is built with new, outside injection; an unknown
        // id leaves name and avatar null.
        UserCache userCache = Beans.get(UserCache.class);
        this.userId = id.getValue();
        this.userName = userCache.getUserName(id);
        this.avatar = userCache.getUserAvatar(id);
    }

}
