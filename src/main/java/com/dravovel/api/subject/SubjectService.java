/*
 * Manages a hierarchy of Subject records and the list of subject types, which is stored as
 * dictionary options of the Subject entity's type field. Type operations read the option list from
 * DictCache, change it in memory and write the whole list back with saveOptions. Subjects link to
 * their parent through parentSubjectId. Saving a subject rejects a parent chain that leads back to
 * itself, then recomputes the stored fullName of that subject and of every descendant. Tree reads
 * query children one level at a time, can be limited to one type, and map each record to a
 * SubjectNodeDTO.
 */
package com.dravovel.api.subject;

import com.dravovel.core.LinkerDB;
import com.dravovel.dto.SubjectDTO;
import com.dravovel.dto.SubjectNodeDTO;
import com.dravovel.exception.LinkerApplicationException;
import com.dravovel.functional.dict.DictCache;
import com.dravovel.functional.dict.DictOption;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.persistence.manage.Record;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 分类业务类
 */
@Service("SubjectService")
public class SubjectService {
    @Resource LinkerDB linkerDB;

    /**
     * Used both as the entity name for the metadata lookup and as the table name inside the SQL
     * strings below.
     */
    private static final String SUBJECT_ENTITY_NAME = "Subject";
    /**
     * Field whose dictionary options are the subject types; Subject.type stores one option's value
     * as an ID.
     */
    private static final String TYPE_FIELD_NAME = "type";

    /**
     * 获取所有分类类型
     * @return 类型选项列表
     */
    public List<DictOption> listSubjectTypes() {
        // Returns DictCache's options for the Subject type field, which is the same source the
        // type-editing methods below read from before saving.
        Entity entity = MetadataHelper.checkAndGetEntity(SUBJECT_ENTITY_NAME);
        return DictCache.getInstance().getOptions(entity.getEntityCode(), TYPE_FIELD_NAME);
    }

    /**
     * 添加分类类型
     * @param label 类型名称
     */
    public void addSubjectType(String label) {
        // StringUtils.isEmpty rejects null and "", but a blank label such as "  " passes.
        if (StringUtils.isEmpty(label)) {
            throw new LinkerApplicationException("类型名称不能为空");
        }
        Entity entity = MetadataHelper.checkAndGetEntity(SUBJECT_ENTITY_NAME);
        List<DictOption> options = DictCache.getInstance().getOptions(entity.getEntityCode(), TYPE_FIELD_NAME);

        // 检查是否重名
        for (DictOption option : options) {
            // The comparison is exact and case-sensitive, so "Book" and "book" can both exist.
            if (option.getLabel().equals(label)) {
                throw new LinkerApplicationException("类型名称已存在");
            }
        }

        // 生成唯一ID（使用时间戳）
        DictOption newOption = new DictOption();
        newOption.setLabel(label);
        // The current millisecond count becomes the option value; updates, deletes and
        // Subject.type all refer to the type by this number.
        newOption.setValue(System.currentTimeMillis());
        // The new option is appended to the list read above, and the full list, not just the new
        // entry, is written back.
        options.add(newOption);

        DictCache.getInstance().saveOptions(entity.getEntityCode(), TYPE_FIELD_NAME, options);
    }

    /**
     * 修改分类类型
     * @param value 类型值
     * @param label 类型名称
     */
    public void updateSubjectType(Long value, String label) {
        // Both arguments are checked before the options are read, so invalid input never reaches
        // the dictionary.
        if (value == null) {
            throw new LinkerApplicationException("类型值不能为空");
        }
        if (StringUtils.isEmpty(label)) {
            throw new LinkerApplicationException("类型名称不能为空");
        }
        Entity entity = MetadataHelper.checkAndGetEntity(SUBJECT_ENTITY_NAME);
        List<DictOption> options = DictCache.getInstance().getOptions(entity.getEntityCode(), TYPE_FIELD_NAME);

        boolean found = false;
        for (DictOption option : options) {
            // The first option whose value matches is renamed in place. The list is saved only
            // after a match, so an unknown value leaves the stored options unchanged.
            if (option.getValue().equals(value)) {
                option.setLabel(label);
                found = true;
                break;
            }
        }

        if (!found) {
            throw new LinkerApplicationException("类型不存在");
        }

        DictCache.getInstance().saveOptions(entity.getEntityCode(), TYPE_FIELD_NAME, options);
    }

    /**
     * 删除分类类型
     * @param value 类型值
     */
    public void deleteSubjectType(Long value) {
        if (value == null) {
            throw new LinkerApplicationException("类型值不能为空");
        }
        Entity entity = MetadataHelper.checkAndGetEntity(SUBJECT_ENTITY_NAME);
        List<DictOption> options = DictCache.getInstance().getOptions(entity.getEntityCode(), TYPE_FIELD_NAME);

        // 找到要删除的类型
        DictOption targetOption = null;
        for (DictOption option : options) {
            if (option.getValue().equals(value)) {
                targetOption = option;
                break;
            }
        }

        if (targetOption == null) {
            throw new LinkerApplicationException("类型不存在");
        }

        // 检查该类型下是否有分类条目
        List<Record> records = linkerDB.queryNoPermission("select subjectId from Subject where type = ?", new Object[]{ID.id(value)}).records();
        if (!records.isEmpty()) {
            throw new LinkerApplicationException("该类型下存在分类条目，无法删除");
        }

        // 删除类型
        options.remove(targetOption);
        DictCache.getInstance().saveOptions(entity.getEntityCode(), TYPE_FIELD_NAME, options);
    }

    /**
     * 添加或修改分类条目
     * @param subjectDTO 分类DTO
     * @return 分类ID
     */
    @Transactional
    public ID saveSubject(SubjectDTO subjectDTO) {
        // A new record is the default. When subjectId is given, the stored record replaces it, so
        // fields not set below keep their stored values.
        Record record = new Record(SUBJECT_ENTITY_NAME);
        if (subjectDTO.getSubjectId() != null) {
            // 修改
            record = linkerDB.find(ID.id(subjectDTO.getSubjectId()), false);
            if (record == null) {
                throw new LinkerApplicationException("分类不存在");
            }
        }

        // 设置基本字段
        record.setString("name", subjectDTO.getName());
        if (subjectDTO.getType() != null) {
            record.setId("type", ID.id(subjectDTO.getType()));
        }
        if (subjectDTO.getParentSubjectId() != null) {
            // 上级不能是自身或其下级，否则上级链成环
            for (ID parentId = ID.id(subjectDTO.getParentSubjectId()); parentId != null && record.id() != null; ) {
                if (parentId.equals(record.id())) {
                    throw new LinkerApplicationException("上级分类不能是自身或其下级分类");
                }
                Record parent = linkerDB.find(parentId, false);
                parentId = parent == null ? null : parent.getId("parentSubjectId");
            }
            record.setId("parentSubjectId", ID.id(subjectDTO.getParentSubjectId()));
        }

        // 保存记录
        linkerDB.save(record);

        // 更新全称
        updateFullName(record.id());

        // By this point the record is saved and its fullName, along with those of all its
        // descendants, has been recomputed, so the id is valid for both new and updated subjects.
        return record.id();
    }

    /**
     * 更新分类的全称
     * @param subjectId 分类ID
     */
    private void updateFullName(ID subjectId) {
        // The record is re-read so the update starts from stored data; a missing id ends this
        // branch without error.
        Record record = linkerDB.find(subjectId, false);
        if (record == null) {
            return;
        }

        // 构建全称
        String fullName = buildFullName(subjectId);
        // fullName is built from the stored names of every ancestor, so renaming or moving a
        // subject also requires refreshing every subject below it.
        record.setString("fullName", fullName);
        linkerDB.update(record, false);

        // 递归更新子分类的全称
        List<Record> children = linkerDB.queryNoPermission("select subjectId from Subject where parentSubjectId = ?", new Object[]{subjectId}).records();
        // Each child is reloaded and recomputed in turn, which refreshes the whole subtree depth
        // first, with separate queries at every level.
        for (Record child : children) {
            updateFullName(child.id());
        }
    }

    /**
     * 构建分类全称
     * @param subjectId 分类ID
     * @return 全称
     */
    private String buildFullName(ID subjectId) {
        List<String> names = new ArrayList<>();
        buildFullNamePath(subjectId, names);
        // Example: root "Science", child "Physics" and grandchild "Optics" give "Science / Physics
        // / Optics".
        return String.join(" / ", names);
    }

    private void buildFullNamePath(ID subjectId, List<String> names) {
        Record record = linkerDB.find(subjectId, false);
        // A missing ancestor stops the walk, so the path then starts at the highest ancestor that
        // could still be loaded.
        if (record == null) {
            return;
        }

        String name = record.getString("name");
        // Inserting at index 0 while walking upward puts the root's name first and this subject's
        // name last.
        names.add(0, name);

        ID parentId = record.getId("parentSubjectId");
        if (parentId != null) {
            buildFullNamePath(parentId, names);
        }
    }

    /**
     * 根据父类条目获取子类条目
     * @param parentSubjectId 父级分类ID，为空则获取根分类
     * @return 子类列表
     */
    public List<SubjectNodeDTO> getChildrenByParent(Long parentSubjectId) {
        List<Record> records;
        // A null parent selects top-level subjects, whose parentSubjectId is null; otherwise only
        // direct children are returned, without grandchildren.
        if (parentSubjectId == null) {
            records = linkerDB.queryNoPermission(
                "select subjectId, name, fullName, type from Subject where parentSubjectId is null", 
                new Object[]{}
            ).records();
        } else {
            records = linkerDB.queryNoPermission(
                "select subjectId, name, fullName, type from Subject where parentSubjectId = ?", 
                new Object[]{ID.id(parentSubjectId)}
            ).records();
        }

        List<SubjectNodeDTO> result = new ArrayList<>();
        for (Record record : records) {
            SubjectNodeDTO node = new SubjectNodeDTO();
            node.setSubjectId(record.id().getValue());
            node.setName(record.getString("name"));
            node.setFullName(record.getString("fullName"));
            ID typeId = record.getId("type");
            node.setType(typeId != null ? typeId.getValue() : null);
            result.add(node);
        }
        return result;
    }

    /**
     * 获取分类树
     * @param type 分类类型，为空则获取所有
     * @return 分类树
     */
    public List<SubjectNodeDTO> getSubjectTree(Long type) {
        // 获取所有根分类
        List<Record> roots;
        // With a type, only roots of that type are returned, and getChildrenTree applies the same
        // type filter at every level.
        if (type == null) {
            roots = linkerDB.queryNoPermission(
                "select subjectId, name, fullName, type from Subject where parentSubjectId is null", 
                new Object[]{}
            ).records();
        } else {
            roots = linkerDB.queryNoPermission(
                "select subjectId, name, fullName, type from Subject where parentSubjectId is null and type = ?", 
                new Object[]{ID.id(type)}
            ).records();
        }

        List<SubjectNodeDTO> tree = new ArrayList<>();
        for (Record record : roots) {
            SubjectNodeDTO node = buildSubjectNode(record);
            // 获取子分类
            List<SubjectNodeDTO> children = getChildrenTree(record.id(), type);
            // Leaf nodes leave children unset instead of holding an empty list.
            if (!children.isEmpty()) {
                node.setChildren(children);
            }
            tree.add(node);
        }

        return tree;
    }

    /**
     * 递归获取子分类树
     * @param parentId 父分类ID
     * @param type 分类类型
     * @return 子分类树
     */
    private List<SubjectNodeDTO> getChildrenTree(ID parentId, Long type) {
        List<Record> records;
        if (type == null) {
            records = linkerDB.queryNoPermission(
                "select subjectId, name, fullName, type from Subject where parentSubjectId = ?", 
                new Object[]{parentId}
            ).records();
        } else {
            // A child of a different type is skipped together with its whole subtree, even if
            // deeper subjects match the type.
            records = linkerDB.queryNoPermission(
                "select subjectId, name, fullName, type from Subject where parentSubjectId = ? and type = ?", 
                new Object[]{parentId, ID.id(type)}
            ).records();
        }

        List<SubjectNodeDTO> tree = new ArrayList<>();
        for (Record record : records) {
            SubjectNodeDTO node = buildSubjectNode(record);
            // 递归获取子分类
            List<SubjectNodeDTO> children = getChildrenTree(record.id(), type);
            if (!children.isEmpty()) {
                node.setChildren(children);
            }
            tree.add(node);
        }

        return tree;
    }

    /**
     * 构建分类节点
     * @param record 分类记录
     * @return 分类节点
     */
    private SubjectNodeDTO buildSubjectNode(Record record) {
        SubjectNodeDTO node = new SubjectNodeDTO();
        node.setSubjectId(record.id().getValue());
        node.setName(record.getString("name"));
        node.setFullName(record.getString("fullName"));
        ID typeId = record.getId("type");
        // A subject without a type gets a null type in its node rather than causing an error.
        node.setType(typeId != null ? typeId.getValue() : null);
        return node;
    }

    public void delete(ID id) {
        // Only this subject is deleted, and only when it has no direct children; any children must
        // be removed first.
        List<Record> children = linkerDB.queryNoPermission("select subjectId from Subject where parentSubjectId = ?", new Object[]{id}).records();
        if (!children.isEmpty()) {
            throw new LinkerApplicationException("该分类下存在子分类，无法删除");
        }
        linkerDB.delete(id);
    }
}
