/*
 * Stores per-user grid filter conditions as GridConditions records, with the condition entry
 * serialized to JSON in the content field. save inserts when no id is given and stamps the current
 * user as owner. Updates and deletes first load the record and reject callers who are neither its
 * owner nor an admin. list filters on ownUser, so admins can change other users' conditions but
 * never see them through list.
 */
package com.dravovel.api.settings.gridconditions;

import com.alibaba.fastjson.JSON;
import com.dravovel.core.LinkerDB;
import com.dravovel.exception.PermissionException;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.GridCondition;
import com.dravovel.program.cache.UserCache;
import com.dravovel.system.UserContext;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class GridConditionsService {

    @Resource
    LinkerDB linkerDB;
    @Resource
    UserCache userCache;

    /**
     * 保存列表条件
     *
     * @param gridCondition gridCondition
     */
    public void save(GridCondition gridCondition) {
        Long id = gridCondition.getGridConditionsId();
        boolean insert = id == null;

        Record record = new Record("GridConditions");
        if (!insert) {
            // The stored owner decides the check, and ownUser is never rewritten on update, so a
            // request cannot take over another user's condition.
            record = linkerDB.findForUpdate(ID.id(id));
            if (!record.getId("ownUser").equals(UserContext.getUser())
                    && !userCache.isAdmin()) {
                throw new PermissionException("UPDATE-" + id);
            }
        } else {
            record.setId("ownUser", UserContext.getUser());
        }

        record.setString("entityName", gridCondition.getEntityName());
        record.setString("conditionName", gridCondition.getConditionName());
        // The entry is kept as a JSON string; list maps each record back through a GridCondition
        // constructor.
        record.setString("content", JSON.toJSONString(gridCondition.getConditionEntry()));

        if (insert) {
            linkerDB.insert(record);
        } else {
            linkerDB.update(record);
        }
    }

    /**
     * 列表
     *
     * @param entityName entityName
     * @return list
     */
    public List<GridCondition> list(String entityName) {
        String sql = "select * from GridConditions where ownUser = ? and entityName = ?";
        return linkerDB.records(sql, UserContext.getUser(), entityName).stream()
                .map(GridCondition::new)
                .collect(Collectors.toList());
    }

    /**
     * 删除
     *
     * @param id id
     */
    public void delete(ID id) {
        // Unlike save, this reads with find rather than findForUpdate, only to obtain the owner.
        Record record = linkerDB.find(id);
        if (!record.getId("ownUser").equals(UserContext.getUser())
                && !userCache.isAdmin()) {
            throw new PermissionException("DELETE-" + id);
        }
        linkerDB.delete(id);
    }
}
