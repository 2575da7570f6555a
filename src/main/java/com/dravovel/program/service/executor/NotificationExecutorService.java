/*
 * Sends a notification built from a record to users and email addresses when an event fires. The
 * message template has its {{field}} tags replaced with the record's display values. Recipients
 * are fixed users from the settings plus user IDs read from named fields of the record. Each
 * recipient gets an in-app notification, and any configured addresses get the same text by email.
 */
package com.dravovel.program.service.executor;

import com.alibaba.fastjson.JSON;
import com.dravovel.api.system.notification.NotificationService;
import com.dravovel.core.LinkerDB;
import com.dravovel.enums.NotificationType;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.ValueLabel;
import com.dravovel.pojo.notification.Notification;
import com.dravovel.program.service.EmailSender;
import com.dravovel.system.UserContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class NotificationExecutorService
        extends AbstractExecutorService<NotificationExecutorContent> {

    /**
     * Non-greedy, so "{{a}} and {{b}}" gives two tags rather than one that spans both.
     */
    private static final Pattern PATTERN = Pattern.compile("\\{\\{(.*?)\\}\\}");

    @Resource
    NotificationService notificationService;

    @Resource
    LinkerDB linkerDB;
    @Resource
    EmailSender emailSender;

    @Override
    void doExecute(Record sourceRecord, NotificationExecutorContent eventExecutorContent) {

        // 删除时记录已不存在，用删除前的记录
        Record completeRecord = Optional.ofNullable(linkerDB.find(sourceRecord.id())).orElse(sourceRecord);


        // Uses the stored record when it exists, so placeholders show current values.
        String content = parseContent(completeRecord, eventExecutorContent.getContent());


        List<ID> recipients = getRecipients(completeRecord, eventExecutorContent);

        for (ID id :
                recipients) {
            // Sender is the current user, and the notification refers to the source record's ID.
            Notification notification = new Notification(NotificationType.SYSTEM, content, UserContext.getUser(), id, sourceRecord.id(), new Date());
            notificationService.push(notification);
        }

        // Addresses are a comma-separated string, and the event name serves as the subject.
        Optional.ofNullable(eventExecutorContent.getRecipientEmails()).ifPresent(emails -> {
            emailSender.send(emails.split(","), eventExecutorContent.getEventName(), content);
        });
    }

    @Override
    NotificationExecutorContent getEventExecutorContent(String content) {

        return JSON.parseObject(content, NotificationExecutorContent.class);
    }

    @Override
    public EventType getEventType() {
        return EventType.NOTIFICATION;
    }

    @Override
    public boolean support(EventTiming eventTiming) {
        return true;
    }

    /**
     * Replaces each {{name}} tag with that field's display value, for example "Hi {{name}}"
     * becomes "Hi" plus the record's name.
     */
    private String parseContent(Record record, String content) {
        Entity entity = record.getEntity();
        Matcher matcher = PATTERN.matcher(content);
        while (matcher.find()) {
            String fieldTag = matcher.group(0);
            // Strips the two braces from each end: for "{{name}}" (length 8), substring(2, 6)
            // gives "name".
            String fieldName = fieldTag.substring(2, fieldTag.length() - 2);
            Field field = entity.getField(fieldName);
            // String.replace swaps every copy of the tag at once, and the matcher keeps scanning
            // the original text.
            content = content.replace(fieldTag, record.getDisplayValue(field, false));
        }
        return content;
    }


    /**
     * Fixed recipients come first, followed by IDs from the listed record fields. Fields with no
     * value are skipped.
     */
    private List<ID> getRecipients(Record record, NotificationExecutorContent eventExecutorContent) {
        List<ValueLabel> recipient = eventExecutorContent.getRecipient();
        String[] recipientFields = eventExecutorContent.getRecipientFields();

        List<ID> recipientUsers = new ArrayList<>();
        //在固定成员中寻找可用用户
        if (recipient != null) {
            for (ValueLabel valueLabel : recipient) {
                recipientUsers.add(ID.id(valueLabel.getValue()));
            }
        }

        if (recipientFields != null && recipientFields.length > 0) {
            for (String field : recipientFields) {
                ID value = record.getId(field);
                if (value != null) {
                    recipientUsers.add(value);
                }
            }
        }
        return recipientUsers;
    }

}
