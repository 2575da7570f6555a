/*
 * Maps a home component to and from a Record of entity PanelComponent. The Record constructor
 * copies the plain columns and parses the condition, layout and config columns from JSON.
 * setRecordValue writes the same fields back, turning those three objects into JSON strings.
 * panelId links the component to its Panel.
 */
package com.dravovel.pojo.home;

import com.alibaba.fastjson.JSON;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.Recordable;
import com.dravovel.pojo.condition.ConditionEntry;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@ApiModel("首页组件面板")
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class PanelComponent extends Recordable {
    @ApiModelProperty("面板ID")
    Long componentId;
    @ApiModelProperty("类型")

    public String type;
    @ApiModelProperty("名称")
    String name;
    @ApiModelProperty("数据源")
    String sourceEntity;
    @ApiModelProperty("条件")
    ConditionEntry condition;
    @ApiModelProperty("面板ID")
    Long panelId;
    @ApiModelProperty("配置")
    ComponentConfig componentConfig;
    @ApiModelProperty("布局")
    ComponentLayout componentLayout;

    public PanelComponent() {
    }

    public PanelComponent(Record record) {
        this.componentId = record.id().getValue();
        this.type = record.getString("componentType");
        this.name = record.getString("componentName");
        this.panelId = record.getId("panelId").getValue();
        this.sourceEntity = record.getString("sourceEntity");

        // An empty or missing condition column leaves condition null instead of being parsed.
        String condition = record.getString("condition");
        if (StringUtils.isNotEmpty(condition)) {
            this.condition = JSON.parseObject(condition, ConditionEntry.class);
        }

        String componentLayout = record.getString("componentLayout");
        if (StringUtils.isNotEmpty(componentLayout)) {
            ComponentLayout cl = JSON.parseObject(componentLayout, ComponentLayout.class);
            // The stored i is replaced by the component id as text, so id 42 always gives i "42"
            // whatever the JSON held.
            cl.i = this.componentId + "";
            this.componentLayout = cl;
        } else {
            // default layout when none is stored
            ComponentLayout cl = new ComponentLayout();
            cl.setI(this.componentId + "");
            // Without a stored layout the component gets width 3 and height 9 at x 0, y 3, keyed
            // by its id like a parsed layout.
            cl.setW(3);
            cl.setH(9);
            cl.setX(0);
            cl.setY(3);
            this.componentLayout = cl;
        }

        String componentConfig = record.getString("componentConfig");
        if (StringUtils.isNotEmpty(componentConfig)) {
            // componentConfig stays null when its column is empty.
            this.componentConfig = JSON.parseObject(componentConfig, ComponentConfig.class);
        }

    }

    @Override
    public ID getId() {
        // Returns null while componentId is unset.
        return Optional.ofNullable(this.componentId).map(ID::id).orElse(null);
    }

    @Override
    public void setRecordValue(Record record) {
        record.setString("componentName", this.name);
        record.setString("componentType", this.type);
        record.setId("panelId", ID.id(panelId));
        // A null config, layout or condition leaves its column unset by this method.
        if (componentConfig != null) {
            record.setString("componentConfig", JSON.toJSONString(this.componentConfig));
        }

        if (componentLayout != null) {
            record.setString("componentLayout", JSON.toJSONString(this.componentLayout));
        }

        if (condition != null) {
            record.setString("condition", JSON.toJSONString(this.condition));
        }
        record.setString("sourceEntity", this.sourceEntity);

    }

    @Override
    public String getEntity() {
        return "PanelComponent";
    }

}
