/*
 * Manages home-page panels and their components stored through LinkerDB, and puts every change
 * behind checkPanelAuthority, which compares a record's ownUser with the current user from
 * UserContext. Listing returns the caller's own panels in a group plus any marked applyAll = 1.
 * Component changes are checked against the owning panel, found through the component's panelId.
 * Layout updates store each ComponentLayout as JSON in the component's componentLayout field.
 */
package com.dravovel.api.settings.home;

import com.alibaba.fastjson.JSON;
import com.dravovel.core.LinkerDB;
import com.dravovel.exception.PermissionException;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.home.ComponentLayout;
import com.dravovel.pojo.home.Panel;
import com.dravovel.pojo.home.PanelComponent;
import com.dravovel.system.UserContext;
import com.dravovel.system.components.RecordConverter;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 首页面板
 */
@Service
public class PanelService {

    private static final Logger log = LoggerFactory.getLogger(PanelService.class);

    @Resource
    LinkerDB linkerDB;
    @Resource
    RecordConverter recordConverter;

    public List<Panel> panels(String groupName) {
        return linkerDB.records("select * from Panel where groupName = ? and (ownUser = ? or applyAll = 1)",
                groupName, UserContext.getUser()).stream().map(Panel::new).collect(Collectors.toList());
    }

    public ID savePanel(Panel panel) {
        Record record = recordConverter.record(panel);
        // 转换时已把所属人设为当前用户，按修改前的记录检查
        checkPanelAuthority(record.id() == null ? record : record.getOriginalRecord());
        linkerDB.save(record);
        return record.id();
    }

    @Transactional
    public void deletePanel(ID id) {
        Record record = linkerDB.find(id, "ownUser");
        checkPanelAuthority(record);
        linkerDB.delete(id);
        // Components are looked up by panelId after the panel row is deleted, and each returned
        // row is deleted by its id(); the transaction keeps the panel and component deletes
        // together.
        List<Record> records = linkerDB.records("select componentId from PanelComponent where panelId = ?", id);
        records.forEach(r -> linkerDB.delete(r.id()));
    }

    public void deleteComponent(ID id) {
        Record record = linkerDB.find(id);
        ID panelId = record.getId("panelId");
        checkPanelAuthority(linkerDB.find(panelId));
        linkerDB.delete(id);
    }

    public List<PanelComponent> components(ID panelId) {
        return linkerDB.records("select * from PanelComponent where panelId = ?", panelId).stream().map(PanelComponent::new).collect(Collectors.toList());
    }

    @Transactional
    public void updateLayout(List<ComponentLayout> layouts) {
        if (layouts.isEmpty()) return;

        for (int i = 0; i < layouts.size(); i++) {
            ComponentLayout layout = layouts.get(i);
            // getI() holds the component id as a decimal string; a non-numeric value makes
            // Long.parseLong throw, and because that is a RuntimeException, @Transactional rolls
            // back the layouts already updated.
            Record record = linkerDB.find(ID.id(Long.parseLong(layout.getI())));
            checkPanelAuthority(linkerDB.find(record.getId("panelId")));
            record.setString("componentLayout", JSON.toJSONString(layout));
            linkerDB.update(record);
        }
    }

    private void checkPanelAuthority(Record record) {
        // A record with no id is treated as unsaved and always allowed; otherwise ownUser must
        // equal the current user, or a PermissionException is thrown.
        if (record.id() != null && !record.getId("ownUser").equals(UserContext.getUser())) {
            throw new PermissionException("无权操作其他用户的面板, No authority to delete other panels used");
        }
    }

}
