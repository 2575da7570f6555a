/*
 * Notification as created internally, with its type, content and time, and the IDs of the sender,
 * the receiver and the related record.
 */
package com.dravovel.pojo.notification;

import com.dravovel.enums.NotificationType;
import com.dravovel.metadata.manage.ID;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 通知
 */
@Data
@AllArgsConstructor
public class Notification {

    NotificationType type;

    String content;

    ID sender;

    ID receiver;

    ID relateId;

    Date notificationTime;

}
