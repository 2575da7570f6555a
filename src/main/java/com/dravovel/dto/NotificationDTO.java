/*
 * Notification view for a user, with sender name and avatar already resolved, a read flag and the
 * related record id as a string.
 */
package com.dravovel.dto;

import java.util.Date;

import lombok.Data;

/**
 * 通知
 */
@Data
public class NotificationDTO {

    Long id;

    String type;

    String title;

    String content;

    String senderName;

    String senderAvatar;

    Date notificationTime;

    Boolean read;

    String relateId;

}
