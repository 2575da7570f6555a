/*
 * Manages the field metadata of entities. It lists and filters an entity's fields, and builds
 * key/label pairs that include one level of cited-entity fields. It also creates or updates
 * MetaField records together with their physical columns, deletes fields, and seeds the system
 * fields of a new entity. saveField and deleteField change the stored metadata and then call
 * linkerApplication.reloadMetaEntity, so that MetadataHelper lookups afterwards see the change.
 * createOrUpdateMetaField is the single place that maps a FieldInfoDTO onto a MetaField record,
 * and it decides the final creatable and modifiable flags.
 */
package com.dravovel.api.metadata;

import cn.hutool.core.util.ArrayUtil;
import cn.hutool.extra.pinyin.PinyinUtil;

import com.alibaba.fastjson.JSON;
import com.dravovel.core.LinkerApplication;
import com.dravovel.core.LinkerDB;
import com.dravovel.dto.EntityInfoDTO;
import com.dravovel.dto.FieldInfoDTO;
import com.dravovel.exception.MetadataException;
import com.dravovel.functional.dict.DictCache;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.metadata.manage.field.extra.CiteExtra;
import com.dravovel.metadata.manage.field.extra.DecimalExtra;
import com.dravovel.metadata.manage.field.extra.IntExtra;
import com.dravovel.metadata.manage.field.extra.SerialNumberExtra;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.KeyLabel;
import com.dravovel.pojo.metadata.MetaFieldFilter;
import com.dravovel.program.cache.OptionsCache;
import com.dravovel.program.service.schema.MetadataSchemaService;
import com.dravovel.system.exceptions.ApplicationException;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MetaFieldService {

    /**
     * Used after each metadata write to reload the cached entity definition that MetadataHelper
     * reads from.
     */
    @Resource
    LinkerApplication linkerApplication;
    
    @Resource
    LinkerDB linkerDB;
    
    @Resource
    MetadataSchemaService schemaService;
    
    /**
     * Holds the option lists of checkbox fields, keyed by entity code and field name.
     */
    @Resource
    OptionsCache optionsCache;

    /**
     * Reads from the cached entity, so it reflects the last reload rather than the MetaField
     * table. A null filter returns every field; otherwise each field must pass every criterion in
     * applyFilters.
     */
    public List<FieldInfoDTO> getFields(String entityName,MetaFieldFilter fieldFilter){
        
        return MetadataHelper.checkAndGetEntity(entityName).getFields().stream().map(FieldInfoDTO::new)
                .filter(field -> fieldFilter==null||applyFilters(field,fieldFilter))
                .collect(Collectors.toList());
    }
    
    
    /**
     * Returns every non-id field as name/label. For each cite field whose cited entity is known,
     * it also adds all of that entity's fields with dotted keys. For example, a cite field
     * createdBy citing User adds entries such as key "createdBy.xxx" with label "创建人. " plus the
     * target field's label. Cited entities that are not registered are skipped silently.
     */
    public List<KeyLabel> getCascadeFields(String entityName){
        Entity entity = MetadataHelper.checkAndGetEntity(entityName);
        List<KeyLabel>  result = MetadataHelper.checkAndGetEntity(entityName).getFields().stream()
                .filter(field->!field.getFieldType().getName().equals("id"))
                .map(field -> new KeyLabel(field.getName(),field.getLabel()))
                .collect(Collectors.toList());
        
        
        // Only one level deep: the fields of the cited entity are added as they are, without
        // following their own cite fields.
        entity.getFields().stream().filter(field->field.getFieldType().getName().equals("cite"))
                .forEach(field ->{ 
                    String cited = field.getCited();
                    if(MetadataHelper.containEntity(cited)) {
                        MetadataHelper.getEntity(cited).getFields()
                        .forEach(f->{result.add(new KeyLabel(field.getName()+"."+f.getName(),field.getLabel()+". "+f.getLabel()));});
                    }
                });
        
        return result;
    }
    
    /**
     * A non-empty column marks the request as an edit of an existing field; an empty column means
     * a new field. The field type must be set, because it is compared with equals further down.
     */
    @Transactional(rollbackFor = Exception.class)
    public FieldInfoDTO saveField(FieldInfoDTO fieldInfoDTO) {
        if(StringUtils.isEmpty(fieldInfoDTO.getLabel())) {
            throw new MetadataException("字段显示名称label不能为空");
        }
        
        int entityCode = fieldInfoDTO.getEntityCode();
        Entity entity = MetadataHelper.checkAndGetEntity(entityCode);
        if(StringUtils.isNotEmpty(fieldInfoDTO.getColumn())) {
            //修改
            Record record = linkerDB.record("select * from MetaField where entityCode = ? and name = ?",entityCode,fieldInfoDTO.getName());
            if (record == null) {
                throw new MetadataException("字段不存在: " + fieldInfoDTO.getName());
            }
            //修改字段
            createOrUpdateMetaField(entityCode, fieldInfoDTO, record);
            //fixme 如果修改了字段类型，需要修改物理列
            
        }else{
            //添加
            fieldInfoDTO.setCreatable(true);
            fieldInfoDTO.setModifiable(true);
            if(StringUtils.isEmpty(fieldInfoDTO.getName())) {
                // With no name given, the name is the pinyin of the label joined with no
                // separator, and the column is that same text upper-cased with the prefix F__. A
                // given name "amount" instead yields column "F__AMOUNT".
                fieldInfoDTO.setName(PinyinUtil.getPinyin(fieldInfoDTO.getLabel(),""));
                fieldInfoDTO.setColumn("F__"+PinyinUtil.getPinyin(fieldInfoDTO.getLabel(),"").toUpperCase());
            }else {
                fieldInfoDTO.setColumn("F__"+fieldInfoDTO.getName().toUpperCase());
            }
            
            // The column is later spliced into DDL by the schema service, so empty names and names
            // containing a backtick or NUL are rejected before anything is written.
            checkColumnName(fieldInfoDTO.getColumn());
            
            Record record = linkerDB.record("select metaFieldId from MetaField where entityCode = ? and name = ?",entityCode,fieldInfoDTO.getName());
            // Duplicate names within one entity are refused before the metadata record or the
            // column is created.
            if(record != null) throw new ApplicationException("Field ["+fieldInfoDTO.getName()+"] already exists");
            
            //创建字段
            createMetaField(entityCode, fieldInfoDTO);
            //创建数据库字段
            try {
                // The metadata record is written first; if adding the column fails, the wrapped
                // exception leaves this method, which is marked to roll back on any Exception.
                schemaService.addColumn(entity.getTable(), fieldInfoDTO);
            }catch(Exception e) {
                throw new ApplicationException("创建字段失败"+e.getLocalizedMessage(),e);
            }
             
        }
        
        // Radio options go to the dictionary cache and checkbox options to optionsCache; they are
        // saved only when the matching option list is non-null.
        if(fieldInfoDTO.getType().equals("radio")&&fieldInfoDTO.getDictOptions()!=null) {
            DictCache.getInstance().saveOptions(entityCode, fieldInfoDTO.getName(), fieldInfoDTO.getDictOptions());
        }
        if(fieldInfoDTO.getType().equals("checkbox")&&fieldInfoDTO.getOptions()!=null) {
            optionsCache.saveOptions(entityCode, fieldInfoDTO.getName(), fieldInfoDTO.getOptions());
        }
        
        //reload一下
        linkerApplication.reloadMetaEntity(entityCode);
        
        // The reload must come first, otherwise checkAndGetField would not find a newly added
        // field in the cached entity.
        return new FieldInfoDTO(MetadataHelper.checkAndGetField(entity.getName(), fieldInfoDTO.getName()));
    }
    
    
    
    /**
     * Removes the MetaField row and then drops the physical column, quoting both the table and
     * column names. System fields are refused with UnsupportedOperationException before anything
     * is changed. It always returns true; failures surface as exceptions.
     */
    public boolean deleteField(int entityCode,String name) {
        
        Entity entity = MetadataHelper.checkAndGetEntity(entityCode);
        Field field = MetadataHelper.checkAndGetField(entity.getName(), name);
        if(field.isSystem()) {
            throw new UnsupportedOperationException("系统字段不允许删除, System fields are not allowed to be deleted");
        }
        //删除字段记录
        linkerDB.nativeExecuteUpdate("delete from meta_field where entity_code = ? and name = ?",entityCode,name);
        //删除物理字段
        linkerDB.nativeExecuteUpdate("ALTER TABLE "+quoteIdentifier(entity.getTable())+" DROP COLUMN "+quoteIdentifier(field.getColumn()));
        
        //重新加载
        linkerApplication.reloadMetaEntity(entityCode);
        return true;
    }
    
    
    /**
     * Writes only MetaField records for the built-in fields; it creates no physical columns. Seven
     * fields are always added. A child entity, whose main entity is set, also gets mainId citing
     * that entity; any other entity gets ownUser and ownDept instead, for eight or nine records in
     * total.
     */
    public void createDefaultSystemMetaField(EntityInfoDTO entityInfoDTO,int entityCode) {
        String entityName = entityInfoDTO.getName();
        //预置字段
        //system = 1 
        
        FieldInfoDTO id = new FieldInfoDTO();
        // For entity "Order" this gives field name "OrderId" and column "ORDER_ID".
        id.setName(entityName+"Id");
        id.setLabel("id");
        id.setSystem(true);
        id.setColumn(entityName.toUpperCase()+"_ID");
        id.setCreatable(false);
        id.setModifiable(false);
        id.setType("id");
        
        
        FieldInfoDTO createdBy = new FieldInfoDTO();
        createdBy.setName("createdBy");
        createdBy.setLabel("创建人");
        createdBy.setSystem(true);
        createdBy.setColumn("CREATED_BY");
        createdBy.setCited("User");
        createdBy.setCreatable(false);
        createdBy.setModifiable(false);
        createdBy.setType("cite");
        
        FieldInfoDTO updatedBy = new FieldInfoDTO();
        updatedBy.setName("updatedBy");
        updatedBy.setLabel("最后修改人");
        updatedBy.setSystem(true);
        updatedBy.setColumn("UPDATED_BY");
        updatedBy.setCited("User");
        updatedBy.setCreatable(false);
        updatedBy.setModifiable(false);
        updatedBy.setType("cite");
    
        
        FieldInfoDTO createdTime = new FieldInfoDTO();
        createdTime.setName("createdTime");
        createdTime.setLabel("创建时间");
        createdTime.setSystem(true);
        createdTime.setColumn("CREATED_TIME");
        createdTime.setCreatable(false);
        createdTime.setModifiable(false);
        createdTime.setType("datetime");
    
        FieldInfoDTO updatedTime = new FieldInfoDTO();
        updatedTime.setName("updatedTime");
        updatedTime.setLabel("修改时间");
        updatedTime.setSystem(true);
        updatedTime.setColumn("UPDATED_TIME");
        updatedTime.setCreatable(false);
        updatedTime.setModifiable(false);
        updatedTime.setType("datetime");
        
        
        FieldInfoDTO deletedTime = new FieldInfoDTO();
        deletedTime.setName("deletedTime");
        deletedTime.setLabel("删除时间");
        deletedTime.setSystem(true);
        deletedTime.setColumn("DELETED_TIME");
        deletedTime.setCreatable(false);
        deletedTime.setModifiable(false);
        deletedTime.setType("datetime");
        
        FieldInfoDTO deletedBy = new FieldInfoDTO();
        deletedBy.setName("deletedBy");
        deletedBy.setLabel("删除人");
        deletedBy.setSystem(true);
        deletedBy.setColumn("DELETED_BY");
        deletedBy.setCited("User");
        deletedBy.setCreatable(false);
        deletedBy.setModifiable(false);
        deletedBy.setType("cite");
    //主子记录之间需要增加一个字段,mainId
        
        
        //createdBy updatedBy createdTime updatedTime deletedBy deletedTime
        //                id --ownUser ownDept
        createMetaField(entityCode, id);
        createMetaField(entityCode, createdBy);
        createMetaField(entityCode, updatedBy);
        createMetaField(entityCode, createdTime);
        createMetaField(entityCode, updatedTime);
        createMetaField(entityCode, deletedTime);
        createMetaField(entityCode, deletedBy);
        // mainId cites the main entity's name, which links each child record to its parent record.
        if(entityInfoDTO.getMainEntity()!=null) {//主子实体
            FieldInfoDTO mainId = new FieldInfoDTO();
            mainId.setName("mainId");
            mainId.setColumn("MAIN_ID");
            mainId.setLabel("主记录Id");
            mainId.setSystem(true);
            mainId.setCited(entityInfoDTO.getMainEntity());
            mainId.setType("cite");
            mainId.setCreatable(false);
            mainId.setModifiable(false); //子表的主Id是无法修改的
            createMetaField(entityCode, mainId);
        }else {
            FieldInfoDTO ownUser = new FieldInfoDTO();
            ownUser.setName("ownUser");
            ownUser.setLabel("所属人");
            ownUser.setSystem(true);
            ownUser.setColumn("OWN_USER");
            ownUser.setCited("User");
            ownUser.setCreatable(false);
            ownUser.setModifiable(false);
            ownUser.setType("cite");
            
            FieldInfoDTO ownDept = new FieldInfoDTO();
            ownDept.setName("ownDept");
            ownDept.setLabel("所属部门");
            ownDept.setSystem(true);
            ownDept.setColumn("OWN_DEPT");
            ownDept.setCited("Dept");
            ownDept.setCreatable(false);
            ownDept.setModifiable(false);
            ownDept.setType("cite");
            
            createMetaField(entityCode, ownUser);
            createMetaField(entityCode, ownDept);
        }
    }
    
    
    
    /**
     * A fresh Record has no id, so createOrUpdateMetaField also sets the name, physicalName and
     * system flag.
     */
    public void createMetaField(int entityCode,FieldInfoDTO fieldInfoDTO) {
        Record record = new Record("MetaField");
        createOrUpdateMetaField(entityCode, fieldInfoDTO, record);
    }

    
    
    /**
     * The record id decides whether this is a new record. Cites and each extra object are written
     * only when present, so an empty cites array or a null extra leaves any value already stored
     * in the record as it is.
     */
    public void createOrUpdateMetaField(int entityCode,FieldInfoDTO fieldInfoDTO,Record record) {
        
        
        boolean creatable = fieldInfoDTO.isCreatable();
        boolean modifiable = fieldInfoDTO.isModifiable();
        if(record.id()==null) {//初次新增
            record.setString("name",fieldInfoDTO.getName());
            record.setString("physicalName",fieldInfoDTO.getColumn());
            record.setBool("system",fieldInfoDTO.isSystem());
        }
        record.setString("label",fieldInfoDTO.getLabel());
        record.setInt("entityCode", entityCode);
        record.setString("fieldType", fieldInfoDTO.getType());
        record.setString("cited", fieldInfoDTO.getCited());
        String[] cites = fieldInfoDTO.getCites();
        if(cites!=null&&cites.length>0) {
            record.setString("cites",String.join(",", cites));
        }
        record.set("defaultValue", fieldInfoDTO.getDefaultValue());
        // For radio fields this overwrites whatever cited value the DTO carried.
        if(fieldInfoDTO.getType().equals("radio") ) {//cited属性用来标注该字段为单选类型数据字典,cited = Dict
            record.setString("cited", "Dict");
        }
        //如果是小数或整数，且含有计算公式，该字段不允许修改
        DecimalExtra decimalExtra = fieldInfoDTO.getDecimalExtra();
        if(decimalExtra!=null) {
            record.setString("decimalExtra", JSON.toJSONString(decimalExtra));
            //发现公式
            if(StringUtils.isNotEmpty(decimalExtra.getFormula())) {
                // A decimal field with a formula can't be set on create or edit, whatever flags
                // the caller passed.
                creatable = false;
                modifiable = false;
            }
        }
        IntExtra intExtra = fieldInfoDTO.getIntExtra();
        if(intExtra!=null) {
            record.setString("intExtra", JSON.toJSONString(intExtra));
            if(StringUtils.isNotEmpty(intExtra.getFormula())) {
                creatable = false;
                modifiable = false;
            }
        }
        CiteExtra citeExtra = fieldInfoDTO.getCiteExtra();
        if(citeExtra!=null) {
            record.setString("citeExtra",JSON.toJSONString(citeExtra));
        }
        // Serial-number fields are never creatable or modifiable. Their extra is serialized even
        // when it is null.
        if(fieldInfoDTO.getType().equals("serialnumber")) {
            SerialNumberExtra serialNumberExtra = fieldInfoDTO.getSerialNumberExtra();
            record.setString("serialNumberExtra",JSON.toJSONString(serialNumberExtra));
            creatable = false;
            modifiable = false;
        }
        
        record.setBool("creatable",creatable);
        record.setBool("modifiable",modifiable);
        
        // The same save call serves both inserting new records and updating loaded ones.
        linkerDB.save(record);

    }

    
    
    /**
     * Only empty values, backticks and NUL characters are rejected; any other character is left to
     * quoteIdentifier.
     */
    private static void checkColumnName(String column) {
        if(StringUtils.isEmpty(column) || column.indexOf('`') >= 0 || column.indexOf('\0') >= 0) {
            throw new MetadataException("字段名称不合法, Invalid field name ["+column+"]");
        }
    }
    
    /**
     * Wraps the identifier in backticks and doubles each inner backtick, so a`b becomes `a``b`.
     */
    private static String quoteIdentifier(String identifier) {
        return "`" + identifier.replace("`", "``") + "`";
    }
    
    /**
     * Every criterion is combined with AND. A null or empty array imposes no limit, and each
     * boolean flag applies only when it is set. For example, fields ["a"] with ignoreSystem set
     * rejects a system field named "a". Setting both onlySystem and ignoreSystem rejects every
     * field.
     */
    private boolean applyFilters(FieldInfoDTO field, MetaFieldFilter fieldFilter) {
        return (fieldFilter.getFields() == null || fieldFilter.getFields().length == 0 || ArrayUtil.contains(fieldFilter.getFields(),field.getName()))
               && (fieldFilter.getIgnoreFields() == null || fieldFilter.getIgnoreFields().length == 0 || !ArrayUtil.contains(fieldFilter.getIgnoreFields(),field.getName()))
               && (fieldFilter.getTypes() == null || fieldFilter.getTypes().length == 0 || ArrayUtil.contains(fieldFilter.getTypes(),field.getType()))
               && (fieldFilter.getIgnoreTypes() == null || fieldFilter.getIgnoreTypes().length == 0 || !ArrayUtil.contains(fieldFilter.getIgnoreTypes(),field.getType()))
               && (!fieldFilter.isOnlySystem() || field.isSystem())
               && (!fieldFilter.isIgnoreSystem() || !field.isSystem())
               && (!fieldFilter.isIgnoreGhost() || !field.isGhost());
    }
}
