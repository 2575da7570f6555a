/*
 * Maps a home panel to and from a persistence Record of entity Panel. The Record constructor reads
 * the stored columns, and setRecordValue writes name, group, applyAll and the current user as
 * owner. getId turns panelId into an ID, or returns null while panelId is unset.
 */
package com.dravovel.pojo.home;

import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.Recordable;
import com.dravovel.system.UserContext;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ApiModel("首页面板")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class Panel extends Recordable {
    @ApiModelProperty("面板ID")
    Long panelId;
    @ApiModelProperty("分组名")
    String groupName;
    @ApiModelProperty("面板名称")
    String panelName;
    @ApiModelProperty("应用到全部")

    boolean applyAll;
    @ApiModelProperty("是否公开")
    boolean publicPanel;

    public Panel() {

    }

    public Panel(Record record) {
        this.panelId = record.id().getValue();
        this.panelName = record.getString("panelName");
        this.applyAll = record.isBool("applyAll");
        this.groupName = record.getString("groupName");
        // A panel counts as public only when it applies to all users and belongs to someone other
        // than the current user, so a panel the current user owns is never public here.
        this.publicPanel = this.applyAll && !record.getId("ownUser").equals(UserContext.getUser());
    }

    @Override
    public ID getId() {
        return Optional.ofNullable(this.panelId).map(ID::id).orElse(null);
    }

    @Override
    public void setRecordValue(Record record) {
        record.setString("panelName", this.panelName);
        record.setString("groupName", this.groupName);
        record.setId("ownUser", UserContext.getUser());
        record.setBool("applyAll", applyAll);
    }

    @Override
    public String getEntity() {
        return "Panel";
    }
}
