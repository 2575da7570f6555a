/*
 * Copies the metadata of an Entity into a flat transfer object whose fields carry Swagger
 * descriptions, reducing nested parts (name field, id field, main entity) to plain names and
 * types. The Entity constructor also converts detail entities through itself, so one call can
 * build a tree of DTOs. The class is a mutable bean. Its equals, hashCode and toString cover every
 * field, including the detail list, so comparing or printing an object also walks its detail tree.
 * physicalName is not filled from the Entity and stays null unless its setter is called.
 */
package com.dravovel.dto;

import com.dravovel.metadata.manage.entity.Entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 实体信息传输类<br>
 */
@ApiModel(value = "实体信息")
public class EntityInfoDTO {
    @ApiModelProperty(value = "内部名称")
    String name;
    @ApiModelProperty(value = "显示名称")
    String label;
    @ApiModelProperty(value = "id字段名")
    String idField;
    @ApiModelProperty(value = "名称字段内部名")
    String nameField;
    @ApiModelProperty(value = "名称字段显示名")
    String nameFieldLabel;
    @ApiModelProperty(value = "名称字段类型")
    String nameFieldType;
    @ApiModelProperty(value = "图标")
    String icon;
    @ApiModelProperty(value = "描述")
    String desc;
    /**
     * The Entity constructor never sets this field, so it stays null unless setPhysicalName is
     * called.
     */
    @ApiModelProperty(value = "物理表名")
    String physicalName;
    @ApiModelProperty(value = "实体code")
    int entityCode;
    @ApiModelProperty(value = "是否系统字段")
    boolean system;
    @ApiModelProperty(value = "是否启用回收站")
    boolean enableRecycleBin;
    @ApiModelProperty(value = "是否启用审批")
    boolean enableApproval;
    /**
     * Holds only the main entity's name, not a nested DTO. It is null when the source entity has
     * no main entity.
     */
    @ApiModelProperty(value = "主实体")
    String mainEntity;
    /**
     * Null when the source entity returns a null detail list. An empty source list gives an empty
     * list here, and these two cases compare unequal in equals.
     */
    @ApiModelProperty(value = "明细实体")
    List<EntityInfoDTO> detailEntities;

    /**
     * The entity must return a non-null name field, a non-null field type on that name field, and
     * a non-null id field, otherwise a NullPointerException is thrown before the object is
     * complete.
     */
    public EntityInfoDTO(Entity entity) {
        setName(entity.getName());
        setLabel(entity.getLabel());
        // The name field is read three times, once for each of its name, label and type.
        setNameField(entity.getNameField().getName());
        setNameFieldLabel(entity.getNameField().getLabel());
        setNameFieldType(entity.getNameField().getFieldType().getName());
        setIdField(entity.getIdField().getName());
        setIcon(entity.getIcon());
        setDesc(entity.getDesc());
        setEntityCode(entity.getEntityCode());
        setSystem(entity.isSystem());
        setEnableRecycleBin(entity.isEnableRecycleBin());
        setEnableApproval(entity.isEnableApproval());
        // Only the main entity's name is copied; its own details are not converted here.
        if (entity.getMainEntity()!=null){
            setMainEntity(entity.getMainEntity().getName());
        }
        if(null!=entity.getDetailEntities()){
            // Each detail is converted by this same constructor, so details of details are
            // converted too. The recursion stops at an entity whose getDetailEntities returns
            // null, and an empty list stops it with an empty result.
            setDetailEntities(entity.getDetailEntities().stream().map(EntityInfoDTO::new).collect(Collectors.toList()));
        }
    }

    /**
     * Leaves every reference null, entityCode 0 and all three flags false; values are then set one
     * by one through the setters.
     */
    public EntityInfoDTO() {

    }

    public String getName() {
        return this.name;
    }

    public String getLabel() {
        return this.label;
    }

    public String getIdField() {
        return this.idField;
    }

    public String getNameField() {
        return this.nameField;
    }

    public String getNameFieldLabel() {
        return this.nameFieldLabel;
    }

    public String getNameFieldType() {
        return this.nameFieldType;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getDesc() {
        return this.desc;
    }

    public String getPhysicalName() {
        return this.physicalName;
    }

    public int getEntityCode() {
        return this.entityCode;
    }

    public boolean isSystem() {
        return this.system;
    }

    public boolean isEnableRecycleBin() {
        return this.enableRecycleBin;
    }

    public boolean isEnableApproval() {
        return this.enableApproval;
    }

    public String getMainEntity() {
        return this.mainEntity;
    }

    public List<EntityInfoDTO> getDetailEntities() {
        return this.detailEntities;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public void setIdField(final String idField) {
        this.idField = idField;
    }

    public void setNameField(final String nameField) {
        this.nameField = nameField;
    }

    public void setNameFieldLabel(final String nameFieldLabel) {
        this.nameFieldLabel = nameFieldLabel;
    }

    public void setNameFieldType(final String nameFieldType) {
        this.nameFieldType = nameFieldType;
    }

    public void setIcon(final String icon) {
        this.icon = icon;
    }

    public void setDesc(final String desc) {
        this.desc = desc;
    }

    public void setPhysicalName(final String physicalName) {
        this.physicalName = physicalName;
    }

    public void setEntityCode(final int entityCode) {
        this.entityCode = entityCode;
    }

    public void setSystem(final boolean system) {
        this.system = system;
    }

    public void setEnableRecycleBin(final boolean enableRecycleBin) {
        this.enableRecycleBin = enableRecycleBin;
    }

    public void setEnableApproval(final boolean enableApproval) {
        this.enableApproval = enableApproval;
    }

    public void setMainEntity(final String mainEntity) {
        this.mainEntity = mainEntity;
    }

    public void setDetailEntities(final List<EntityInfoDTO> detailEntities) {
        this.detailEntities = detailEntities;
    }

    /**
     * Checks fields in declaration order and returns false at the first difference. Two nulls
     * count as equal, and a null against a non-null value does not.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof EntityInfoDTO)) return false;
        final EntityInfoDTO other = (EntityInfoDTO) o;
        // Asks the other object whether it accepts this one, so a subclass that narrows canEqual
        // can refuse to equal a plain EntityInfoDTO, which keeps equality symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$label = this.getLabel();
        final Object other$label = other.getLabel();
        if (this$label == null ? other$label != null : !this$label.equals(other$label)) return false;
        final Object this$idField = this.getIdField();
        final Object other$idField = other.getIdField();
        if (this$idField == null ? other$idField != null : !this$idField.equals(other$idField)) return false;
        final Object this$nameField = this.getNameField();
        final Object other$nameField = other.getNameField();
        if (this$nameField == null ? other$nameField != null : !this$nameField.equals(other$nameField)) return false;
        final Object this$nameFieldLabel = this.getNameFieldLabel();
        final Object other$nameFieldLabel = other.getNameFieldLabel();
        if (this$nameFieldLabel == null ? other$nameFieldLabel != null : !this$nameFieldLabel.equals(other$nameFieldLabel))
            return false;
        final Object this$nameFieldType = this.getNameFieldType();
        final Object other$nameFieldType = other.getNameFieldType();
        if (this$nameFieldType == null ? other$nameFieldType != null : !this$nameFieldType.equals(other$nameFieldType))
            return false;
        final Object this$icon = this.getIcon();
        final Object other$icon = other.getIcon();
        if (this$icon == null ? other$icon != null : !this$icon.equals(other$icon)) return false;
        final Object this$desc = this.getDesc();
        final Object other$desc = other.getDesc();
        if (this$desc == null ? other$desc != null : !this$desc.equals(other$desc)) return false;
        final Object this$physicalName = this.getPhysicalName();
        final Object other$physicalName = other.getPhysicalName();
        if (this$physicalName == null ? other$physicalName != null : !this$physicalName.equals(other$physicalName))
            return false;
        if (this.getEntityCode() != other.getEntityCode()) return false;
        if (this.isSystem() != other.isSystem()) return false;
        if (this.isEnableRecycleBin() != other.isEnableRecycleBin()) return false;
        if (this.isEnableApproval() != other.isEnableApproval()) return false;
        final Object this$mainEntity = this.getMainEntity();
        final Object other$mainEntity = other.getMainEntity();
        if (this$mainEntity == null ? other$mainEntity != null : !this$mainEntity.equals(other$mainEntity))
            return false;
        final Object this$detailEntities = this.getDetailEntities();
        final Object other$detailEntities = other.getDetailEntities();
        // List.equals compares the elements in order using this same equals, so the check recurses
        // through the whole detail tree.
        if (this$detailEntities == null ? other$detailEntities != null : !this$detailEntities.equals(other$detailEntities))
            return false;
        return true;
    }

    /**
     * Subclasses that add state override this so that they are only equal to their own kind.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof EntityInfoDTO;
    }

    /**
     * Starts at 1 and, for each field in turn, multiplies by 59 and adds that field's value. A
     * null adds 43, a true flag adds 79, a false flag adds 97, and int overflow wraps silently.
     * For example, a null name gives 1*59+43 = 102 after the first step.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $label = this.getLabel();
        result = result * PRIME + ($label == null ? 43 : $label.hashCode());
        final Object $idField = this.getIdField();
        result = result * PRIME + ($idField == null ? 43 : $idField.hashCode());
        final Object $nameField = this.getNameField();
        result = result * PRIME + ($nameField == null ? 43 : $nameField.hashCode());
        final Object $nameFieldLabel = this.getNameFieldLabel();
        result = result * PRIME + ($nameFieldLabel == null ? 43 : $nameFieldLabel.hashCode());
        final Object $nameFieldType = this.getNameFieldType();
        result = result * PRIME + ($nameFieldType == null ? 43 : $nameFieldType.hashCode());
        final Object $icon = this.getIcon();
        result = result * PRIME + ($icon == null ? 43 : $icon.hashCode());
        final Object $desc = this.getDesc();
        result = result * PRIME + ($desc == null ? 43 : $desc.hashCode());
        final Object $physicalName = this.getPhysicalName();
        result = result * PRIME + ($physicalName == null ? 43 : $physicalName.hashCode());
        // The int code is added as it is, with no hashing.
        result = result * PRIME + this.getEntityCode();
        result = result * PRIME + (this.isSystem() ? 79 : 97);
        result = result * PRIME + (this.isEnableRecycleBin() ? 79 : 97);
        result = result * PRIME + (this.isEnableApproval() ? 79 : 97);
        final Object $mainEntity = this.getMainEntity();
        result = result * PRIME + ($mainEntity == null ? 43 : $mainEntity.hashCode());
        final Object $detailEntities = this.getDetailEntities();
        // The list hash is built from each element's hashCode, so it also recurses through the
        // details.
        result = result * PRIME + ($detailEntities == null ? 43 : $detailEntities.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Printing the detail list calls toString on each element, so nested details appear inline
        // inside the parent's text.
        return "EntityInfoDTO(name=" + this.getName() + ", label=" + this.getLabel() + ", idField=" + this.getIdField() + ", nameField=" + this.getNameField() + ", nameFieldLabel=" + this.getNameFieldLabel() + ", nameFieldType=" + this.getNameFieldType() + ", icon=" + this.getIcon() + ", desc=" + this.getDesc() + ", physicalName=" + this.getPhysicalName() + ", entityCode=" + this.getEntityCode() + ", system=" + this.isSystem() + ", enableRecycleBin=" + this.isEnableRecycleBin() + ", enableApproval=" + this.isEnableApproval() + ", mainEntity=" + this.getMainEntity() + ", detailEntities=" + this.getDetailEntities() + ")";
    }
}
