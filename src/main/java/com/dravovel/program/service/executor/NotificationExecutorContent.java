/*
 * Holds a notification event's settings: the message content plus recipients given as labelled
 * values, record field names, and an email string.
 */
package com.dravovel.program.service.executor;

import com.dravovel.pojo.ValueLabel;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@EqualsAndHashCode
@ToString
class NotificationExecutorContent extends AbstractEventExecutorContent {

    String content;
    List<ValueLabel> recipient;
    String[] recipientFields;
    String recipientEmails;

}
