/*
 * Stores and loads a navigation menu as JSON text in the Navigation table, keyed by the owning
 * user from UserContext.getUser(). save serialises the whole Navigation object into the content
 * column and reuses the user's existing row when there is one. getNavigation prefers the user's
 * own row, else any row flagged public. It then prunes entity items whose entity no longer exists
 * and refreshes icons and labels from current metadata. With no row at all, it builds a default
 * menu listing every customizable entity.
 */
package com.dravovel.api.settings.navigation;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.persistence.manage.Record;
import com.dravovel.persistence.manage.query.BaseQuery;
import com.dravovel.pojo.navigation.Navigation;
import com.dravovel.pojo.navigation.NavigationGroup;
import com.dravovel.pojo.navigation.NavigationItem;
import com.dravovel.system.UserContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class NavigationService {

    @Resource
    LinkerDB linkerDB;

    public ID save(Navigation navigation) {
        // Only the first matching row is reused. With none, a new Navigation record is built, so
        // the first save inserts and later saves update that row in place.
        BaseQuery query = linkerDB.query("select navigationId from Navigation where ownUser = ? limit 1", UserContext.getUser());
        List<Record> records = query.records();
        Record record = new Record("Navigation");
        if (!records.isEmpty()){
            record = records.get(0);
        }
        record.setString("content", JSON.toJSONString(navigation));
        record.setId("ownUser",UserContext.getUser());
        // This column, not the JSON, is what getNavigation filters on and reads back as the public
        // flag.
        record.setBool("public",navigation.isPublic());
        linkerDB.save(record);
        return record.id();
    }

    public Navigation getNavigation() {
        // The ORDER BY ranks the user's own row first, so another user's public row is returned
        // only when the user has none. The user id is passed twice, once for each placeholder.
        BaseQuery query = linkerDB.query("select content,public from Navigation where ownUser = ? or public = 1 order by {{{ownUser}} = ?} desc limit 1", UserContext.getUser(), UserContext.getUser());
        List<Record> records = query.records();
        if (!records.isEmpty()){
            Record record = records.get(0);
            Navigation navigation = JSON.parseObject(record.getString("content"), Navigation.class);
            // The column value overrides whatever public flag was inside the stored JSON.
            navigation.setPublic(record.isBool("public"));

            // 根据查询修改Items的icon 区分实体状态
            navigation.getGroups().forEach(navigationGroup ->{
                List<NavigationItem> items = navigationGroup.getItems();
                Iterator<NavigationItem> iterator = items.iterator();
                // An explicit iterator lets stale entity items be removed during the walk;
                // removing inside a for-each loop would throw ConcurrentModificationException.
                while (iterator.hasNext()) {
                    NavigationItem item = iterator.next();
                    // Every item must carry a type, since equals is called on it. Only top-level
                    // items are removed when their entity is gone; children pointing at a deleted
                    // entity stay and keep their stored icon and label.
                    if (item.getType().equals("entity")) {
                        Entity entity = MetadataHelper.getEntity(item.getEntityName());
                        if (entity == null) {
                            iterator.remove();
                            continue;
                        }
                    }

                    // Surviving items and their direct children are refreshed; deeper descendants
                    // are not visited.
                    resetAttributes(item);
                    if (item.getChildren() != null) {
                        item.getChildren().forEach(this::resetAttributes);
                    }
                }
            });
            return navigation;
        }
        return getDefaultNavigation();
    }

    private void resetAttributes(NavigationItem item) {
        // Types other than the three listed keep their stored icon. A null type makes the String
        // switch throw NullPointerException.
        switch (item.getType()) {
            case "entity":
                Entity entity = MetadataHelper.getEntity(item.getEntityName());
                // A missing entity leaves the stored icon and label untouched.
                if (entity == null) {
                    break;
                }
                item.setIcon(entity.getIcon());
                item.setLabel(entity.getLabel());
                break;
            case "link":
                item.setIcon("link-one");
                break;
            case "dir":
                item.setIcon("box");
                break;
        }
    }

    /**
     * Builds an unsaved menu with one group holding an entity item for each customizable entity,
     * in the order getEntities returns them. Nothing is persisted, so each call produces fresh
     * item ids.
     */
    private Navigation getDefaultNavigation() {
        Navigation navigation = new Navigation();
        NavigationGroup navigationGroup = new NavigationGroup();
        navigationGroup.setGroupLabel("默认分组");
        navigationGroup.setGroupName("linker");
        List<NavigationItem> items = new ArrayList<>();
        for (Entity entity : MetadataHelper.getEntities()) {
            if (entity.isCustomizable()) {
                NavigationItem item = new NavigationItem();
                item.setEntityName(entity.getName());
                item.setLabel(entity.getLabel());
                item.setIcon(entity.getIcon());
                item.setId(generateItemId());
                item.setType("entity");
                items.add(item);
            }
        }
        navigationGroup.setItems(items);
        navigation.setGroups(Collections.singletonList(navigationGroup));
        return navigation;
    }

    private String generateItemId() {
        // A random five-character nano id from Hutool, so ids differ on every call.
        return IdUtil.nanoId(5);
    }

}
