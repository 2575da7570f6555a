/*
 * Manages entity metadata: builds EntityInfoDTO views from the cached MetadataHelper entities, and
 * creates, edits and deletes MetaEntity rows together with their physical tables. Creating an
 * entity derives its name and table name, allocates a code, writes the MetaEntity row, adds
 * default system fields, creates the table and reloads the cache through linkerApplication.
 * Approval fields can only be added once the entity is in that cache, which fixes the order of
 * steps in saveEntity. Deletion removes the metadata rows and the table, then recurses into detail
 * entities.
 */
package com.dravovel.api.metadata;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.extra.pinyin.PinyinUtil;

import com.dravovel.api.system.SystemService;
import com.dravovel.core.LinkerApplication;
import com.dravovel.core.LinkerDB;
import com.dravovel.dto.EntityInfoDTO;
import com.dravovel.dto.FieldInfoDTO;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.persistence.manage.Record;
import com.dravovel.program.permission.PermissionItemManage;
import com.dravovel.program.service.schema.MetadataSchemaService;
import com.dravovel.system.Beans;
import com.dravovel.system.exceptions.ApplicationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MetaEntityService {

    /**
     * Lowest code handed out to newly created entities; getNextEntityCode only considers codes at
     * or above it.
     */
    private static final int ENTITY_CODE_START = 2000;

    @Resource
    PermissionItemManage permissionItemManage;
    @Resource
    LinkerDB linkerDB;
    @Resource
    MetadataSchemaService schemaService;
    @Resource
    MetaFieldService fieldService;
    @Resource
    LinkerApplication linkerApplication;
    @Resource
    SystemService systemService;


    public EntityInfoDTO entityInfo(String entityName) {
        return new EntityInfoDTO(MetadataHelper.checkAndGetEntity(entityName));
    }

    /**
     * The ID's code is checked and turned into an entity name, which is then looked up again by
     * name.
     */
    public EntityInfoDTO entityInfo(ID id) {
        return entityInfo(MetadataHelper.checkAndGetEntity(id.getCode()).getName());
    }

    public List<EntityInfoDTO> list(Predicate<Entity> predicate) {

        Collection<Entity> entities = MetadataHelper.getEntities();
        return entities.stream()
                .filter(predicate)
                .map(EntityInfoDTO::new)
                .collect(Collectors.toList());
    }

    /**
     * Keys are the upper-cased first letter of the label's pinyin, and the TreeMap keeps them
     * sorted, so groups come out alphabetically while entities keep their list order within a
     * group.
     */
    public Map<String, List<EntityInfoDTO>> groupList(Predicate<Entity> predicate) {
        var list = list(predicate);
        Map<String, List<EntityInfoDTO>> result = new TreeMap<>();
        list.forEach(entityInfoDTO -> {
            String firstChar = PinyinUtil.getPinyin(entityInfoDTO.getLabel()).substring(0, 1).toUpperCase();
            result.putIfAbsent(firstChar, new ArrayList<>());
            result.get(firstChar).add(entityInfoDTO);
        });
        return result;
    }


    /**
     * 保存元实体
     */
    @Transactional(rollbackFor = Exception.class)
    public EntityInfoDTO saveEntity(EntityInfoDTO entityInfoDTO) {
        //模块静态编码存在的话，说明是编辑已有实体
        boolean isCreate = entityInfoDTO.getEntityCode() == 0;
        // A zero entityCode marks a new entity; otherwise the existing MetaEntity row is loaded
        // below, and since it has an id, saveEntityRecord does not rewrite its creation-only
        // attributes.
        var record = new Record("MetaEntity");
        if (isCreate) {
            //新建时才设置扩展属性
            if (StringUtils.isEmpty(entityInfoDTO.getName())) {
                // Without a name, both name and table name come from the label's pinyin joined
                // with no separator; with a name such as order, physicalName becomes T__ORDER.
                entityInfoDTO.setName(PinyinUtil.getPinyin(entityInfoDTO.getLabel(), ""));
                entityInfoDTO.setPhysicalName("T__" + PinyinUtil.getPinyin(entityInfoDTO.getLabel(), "").toUpperCase());
            } else {
                entityInfoDTO.setPhysicalName("T__" + entityInfoDTO.getName().toUpperCase());
            }
            entityInfoDTO.setIcon("Components");
            //分配新的实体编码
            entityInfoDTO.setEntityCode(getNextEntityCode());
        } else {
            record = linkerDB.record("select * from MetaEntity where entityCode = ?", entityInfoDTO.getEntityCode());
        }
        //保存Record
        saveEntityRecord(entityInfoDTO, record);
        //创建默认系统字段并建表
        if (isCreate) {
            // The code is read back from the saved record, which saveEntityRecord filled from the
            // DTO; a table creation failure is rethrown as ApplicationException.
            fieldService.createDefaultSystemMetaField(entityInfoDTO, record.getInt("entityCode"));
            try {
                schemaService.createTable(entityInfoDTO);
            } catch (Exception e) {
                throw new ApplicationException(e);
            }
        }
        //重载缓存
        linkerApplication.reloadMetaEntity(entityInfoDTO.getEntityCode());
        //新建实体建表后才能添加审批字段
        if (isCreate && entityInfoDTO.isEnableApproval()) {
            // The first save of a new entity could not add approval fields because the entity was
            // not yet in the metadata cache; after the reload above it is, so saving again adds
            // those fields and columns, and a second reload picks them up.
            saveEntityRecord(entityInfoDTO, record);
            linkerApplication.reloadMetaEntity(entityInfoDTO.getEntityCode());
        }
        // Looked up by name after the last reload, so the permission item is built from the saved
        // metadata.
        permissionItemManage.registerEntityPermissionItem(MetadataHelper.checkAndGetEntity(entityInfoDTO.getName()));
        return entityInfoDTO;
    }

    @Transactional(rollbackFor = Exception.class)
    public boolean deleteEntity(int entityCode) {
        Entity entity = MetadataHelper.checkAndGetEntity(entityCode);
        if (entity.isSystem()) {
            throw new UnsupportedOperationException("系统模块不允许删除, System entities are not allowed to be deleted");
        }
        //删除元数据记录
        linkerDB.nativeExecuteUpdate("delete from meta_entity where entity_code = ?", entityCode);
        linkerDB.nativeExecuteUpdate("delete from meta_field where entity_code = ?", entityCode);
        try {
            //删除物理表
            schemaService.dropTable(entity.getTable());
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
        //查询明细实体
        var detailEntities = linkerDB.query("select entityCode from MetaEntity where mainEntity = ?", entity.getName()).records();
        for (Record detailEntity : detailEntities) {
            //递归删除明细实体
            Beans.get(MetaEntityService.class).deleteEntity(detailEntity.getInt("entityCode"));
        }
        //重载缓存
        linkerApplication.reloadMetaEntity(entityCode);
        return true;
    }

    private synchronized int getNextEntityCode() {
        // Returns the smallest unused code from ENTITY_CODE_START up: with codes 2000, 2001 and
        // 2003 the loop stops at index 2 and returns 2002; with 2000 and 2001 it returns 2001 plus
        // one, 2002; with none it returns 2000. The method is synchronized on this instance.
        var records = linkerDB.query("select entityCode from MetaEntity where entityCode >= " + ENTITY_CODE_START + " order by entityCode").records();
        if (records.isEmpty()) {
            return ENTITY_CODE_START;
        }
        for (int i = 0; i < records.size(); i++) {
            int entityCode = records.get(i).getInt("entityCode");
            if (entityCode != ENTITY_CODE_START + i) {
                return ENTITY_CODE_START + i;
            }
        }
        return records.get(records.size() - 1).getInt("entityCode") + 1;
    }


    private void saveEntityRecord(EntityInfoDTO entityInfoDTO, Record record) {
        // A record without an id is new, so only then are the identity attributes written: name,
        // physicalName, code, an id field named after the entity name plus Id, and the
        // customizable and system flags; edits change only the attributes below.
        if (record.id() == null) {
            record.setString("name", entityInfoDTO.getName());
            record.setString("physicalName", entityInfoDTO.getPhysicalName());
            record.setInt("entityCode", entityInfoDTO.getEntityCode());
            record.setString("idField", entityInfoDTO.getName() + "Id");
            record.setBool("customizable", true);
            record.setBool("system", entityInfoDTO.isSystem());
            if (entityInfoDTO.getMainEntity() != null) {
                record.setString("mainEntity", entityInfoDTO.getMainEntity());
            }
        }
        record.setString("label", entityInfoDTO.getLabel());
        // Description falls back to the label and nameField to createdTime; permissions are
        // enabled only for entities without a mainEntity.
        record.setString("description", CharSequenceUtil.nullToDefault(entityInfoDTO.getDesc(), entityInfoDTO.getLabel()));
        record.setString("nameField", CharSequenceUtil.nullToDefault(entityInfoDTO.getNameField(), "createdTime"));
        record.setString("icon", entityInfoDTO.getIcon());
        record.setBool("enableRecycleBin", entityInfoDTO.isEnableRecycleBin());
        record.setBool("enableApproval", entityInfoDTO.isEnableApproval());
        record.setBool("enablePermissions", StringUtils.isEmpty(entityInfoDTO.getMainEntity()));
        linkerDB.save(record);
        // 创建审批相关字段
        if (entityInfoDTO.isEnableApproval() && MetadataHelper.containEntity(entityInfoDTO.getName())) {
            Entity entity = MetadataHelper.checkAndGetEntity(entityInfoDTO.getName());

            var recentApprovalTimeField = new FieldInfoDTO();
            recentApprovalTimeField.setName("recentApprovalTime");
            recentApprovalTimeField.setColumn("RECENT_APPROVAL_TIME");
            recentApprovalTimeField.setLabel("最近审批时间");
            recentApprovalTimeField.setSystem(true);
            recentApprovalTimeField.setType("datetime");
            addApprovalField(entity, recentApprovalTimeField);

            var recentApproverField = new FieldInfoDTO();
            recentApproverField.setName("recentApprover");
            recentApproverField.setColumn("RECENT_APPROVER");
            recentApproverField.setLabel("最近审批人");
            recentApproverField.setSystem(true);
            recentApproverField.setType("cite");
            recentApproverField.setCited("User");
            addApprovalField(entity, recentApproverField);

            var currentApprovalStepField = new FieldInfoDTO();
            currentApprovalStepField.setName("currentApprovalProcessStep");
            currentApprovalStepField.setColumn("CURRENT_APPROVAL_PROCESS_STEP");
            currentApprovalStepField.setLabel("当前审批步骤");
            currentApprovalStepField.setType("cite");
            currentApprovalStepField.setCited("ApprovalProcessStep");
            currentApprovalStepField.setSystem(true);
            addApprovalField(entity, currentApprovalStepField);

            var nextApproverField = new FieldInfoDTO();
            nextApproverField.setName("nextApprover");
            nextApproverField.setColumn("NEXT_APPROVER");
            nextApproverField.setLabel("下一审批人");
            nextApproverField.setType("cite_list");
            nextApproverField.setCites(new String[]{"User"});
            nextApproverField.setSystem(true);
            addApprovalField(entity, nextApproverField);

            var approvalStateField = new FieldInfoDTO();
            approvalStateField.setName("approvalState");
            approvalStateField.setColumn("APPROVAL_STATE");
            approvalStateField.setLabel("审批状态");
            approvalStateField.setType("text");
            approvalStateField.setSystem(true);
            addApprovalField(entity, approvalStateField);
        }
    }


    private void addApprovalField(Entity entity, FieldInfoDTO fieldInfoDTO) {
        // Existing fields are left alone, so repeated saves add no field or column twice. The
        // flags are set here regardless of the caller, so approval fields are always system, not
        // creatable and not modifiable; the meta field is written before the column is added, and
        // a column failure is rethrown as ApplicationException.
        if (!entity.containField(fieldInfoDTO.getName())) {
            fieldInfoDTO.setSystem(true);
            fieldInfoDTO.setCreatable(false);
            fieldInfoDTO.setModifiable(false);
            fieldInfoDTO.setEntityCode(entity.getEntityCode());
            fieldService.createMetaField(entity.getEntityCode(), fieldInfoDTO);
            try {
                schemaService.addColumn(entity.getTable(), fieldInfoDTO);
            } catch (Exception e) {
                throw new ApplicationException("创建字段失败" + e.getLocalizedMessage(), e);
            }
        }
    }
}
