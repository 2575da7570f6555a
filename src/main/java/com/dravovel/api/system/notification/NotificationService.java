/*
 * Stores and serves notifications for the user returned by UserContext.getUser(), reading and
 * writing the Notification table through linkerDB. push inserts each notification as unread and
 * unpushed. getUnPushedNotification returns up to 100 of the oldest unread, unpushed rows and
 * flags them pushed in the same transaction, so a later poll skips them. The count, list and
 * read-marking methods filter on that user as receiver, and the read-marking methods also set
 * pushed so those rows are not delivered later.
 */
package com.dravovel.api.system.notification;

import com.dravovel.core.LinkerDB;
import com.dravovel.dto.NotificationDTO;
import com.dravovel.enums.NotificationType;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.notification.Notification;
import com.dravovel.program.cache.UserCache;
import com.dravovel.program.manager.limitation.CurrentUserLockManager;
import com.dravovel.system.UserContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

@Service
public class NotificationService {

    private static final Logger log = LoggerFactory.getLogger(NotificationService.class);

    @Resource
    LinkerDB linkerDB;

    @Resource
    CurrentUserLockManager currentUserLockManager;

    @Resource
    UserCache userCache;

    /**
     * Counts the caller's unread notifications, returning 0 when the query yields no row.
     */
    public long getUnReadCount() {
        List<Object[]> arrays = linkerDB.queryNoPermission("select count(notificationId) from Notification where receiver = ? and read = 0", UserContext.getUser())
                .arrays();
        if (arrays == null || arrays.isEmpty()) {
            return 0L;
        }
        return (long)arrays.get(0)[0];
    }

    public Map<String, Long> getUnReadCountType() {
        List<Object[]> arrays = linkerDB
                .queryNoPermission("select type,count(notificationId) from Notification where receiver = ? and read = 0 group by type", UserContext.getUser())
                .arrays();
        Map<String, Long> result = new HashMap<>();
        for (Object[] array : arrays) {
            result.put(array[0].toString(), (long)array[1]);
        }
        // The "ALL" entry is the sum of the per-type counts: {COMMENT=2, LIKE=3} gives ALL=5, and
        // no unread rows gives ALL=0.
        result.put("ALL", result.values().stream().mapToLong((i) -> i).sum());
        return result;
    }

    @Transactional
    public List<NotificationDTO> getUnPushedNotification() {
        // The lock is held while rows are read and flagged, so calls that share this lock cannot
        // both read the same unpushed rows before either marks them.
        ReentrantLock lock = currentUserLockManager.getLock(CurrentUserLockManager.LockType.GET_PUSH_NOTIFICATION);
        lock.lock();
        try {
            List<Record> records = linkerDB
                    .records(
                            "select notificationId,type,content from Notification where receiver = ? and pushed = 0 and read = 0 order by notificationTime asc limit 100",
                            UserContext.getUser());
            return records.stream().map(record -> {
                NotificationDTO notificationDTO = new NotificationDTO();
                notificationDTO.setId(record.id().getValue());
                notificationDTO.setTitle(NotificationType.valueOf(record.getString("type")).label());
                notificationDTO.setContent(record.getString("content"));
                // Flagging each row pushed as it is mapped is what keeps it out of the next poll.
                record.setBool("pushed", true);
                linkerDB.update(record, false);
                return notificationDTO;
            }).collect(Collectors.toList());
        } catch (Exception e) {
            log.error("getUnPushedNotification error", e);
            // On any failure the transaction is marked rollback-only, so pushed flags already set
            // are undone, and the caller gets an empty list instead of an exception.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
        } finally {
            lock.unlock();
        }
        // Reached only after the catch block has run.
        return new ArrayList<>();
    }

    public void push(Notification notification) {
        Record record = new Record("Notification");
        record.setId("sender", notification.getSender());
        record.setId("receiver", notification.getReceiver());
        record.setString("content", notification.getContent());
        // Type is stored by enum name, which the read paths turn back into a NotificationType with
        // valueOf to get the title label.
        record.setString("type", notification.getType().name());
        record.setBool("read", false);
        record.setBool("pushed", false);
        // relateId is stored as the text of its ID value, or null when there is none.
        record.setString("relateId", notification.getRelateId() == null? null: notification.getRelateId().getValue() + "");
        record.setDatetime("notificationTime", notification.getNotificationTime());
        linkerDB.insert(record, false);
    }

    public List<NotificationDTO> list(String type, int page) {
        String sql = "select notificationId,type,content,sender,notificationTime,read,relateId from Notification where receiver = ?";
        Object[] params = new Object[]{UserContext.getUser()};
        // Any casing of "ALL" drops the type filter and binds only the receiver.
        if (!"ALL".equalsIgnoreCase(type)) {
            sql += " and type = ?";
            params = new Object[]{UserContext.getUser(), type};
        }
        // Pages are 1-based with ten rows each: page 3 gives "limit 20,10", skipping the first 20.
        sql += " order by notificationTime desc limit " + (page -1) * 10 + ",10";
        List<Object[]> records = linkerDB
                .arrays(sql, params);
        
        return records.stream().map(record -> {
            NotificationDTO notificationDTO = new NotificationDTO();
            // Array indices follow the select list: 0 id, 1 type, 2 content, 3 sender, 4 time, 5
            // read, 6 relateId.
            notificationDTO.setId(((ID) record[0]).getValue());
            notificationDTO.setContent((String) record[2]);
            notificationDTO.setType(record[1].toString());
            ID sender = (ID)record[3];
            // Sender name and avatar come from userCache rather than from the query.
            notificationDTO.setSenderName(userCache.getUserName(sender));
            notificationDTO.setSenderAvatar(userCache.getUserAvatar(sender));
            notificationDTO.setNotificationTime((Date) record[4]);
            notificationDTO.setRead((Boolean) record[5]);
            notificationDTO.setTitle(NotificationType.valueOf(record[1].toString()).label());
            Object o = record[6];
            if (o != null) {
                notificationDTO.setRelateId((String) o);
            }
            return notificationDTO;
        }).collect(Collectors.toList());
        
    }

    public void setAllRead(String type) {
        // Setting pushed along with read keeps these rows out of getUnPushedNotification.
        String updateSQL = "update Notification set `read` = 1, `pushed`=1" + " where `receiver`=" + UserContext.getUser().getValue();
        Object[] params = new Object[0];
        // Only the type is bound as a parameter; the receiver value is part of the SQL text.
        if (!"ALL".equalsIgnoreCase(type)) {
            updateSQL += " and `type` = ?";
            params = new Object[]{type};
        }
        linkerDB.nativeExecuteUpdate(updateSQL, params);
    }

    public void setRead(Long id) {
        // The receiver condition limits the update to the caller's own rows, so an id that belongs
        // to another user's notification changes nothing.
        linkerDB.nativeExecuteUpdate("update Notification set `read` = 1, `pushed`=1 where `NOTIFICATION_ID`=" + id + " and `receiver`=" + UserContext.getUser().getValue());
    }
}
