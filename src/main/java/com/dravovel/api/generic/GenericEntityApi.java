/*
 * Exposes REST endpoints under /api/generic/ that list, search, read, save and delete records of
 * any metadata-defined entity. The entity is resolved from a path name or from the code carried by
 * a record ID through MetadataHelper. Reads go straight to LinkerDB. Paging goes to
 * GenericEntityService, and writes and deletes go to EntityService. Every endpoint wraps its
 * outcome in R.success or R.error. The handlers share only the injected services and keep no
 * mutable state of their own.
 */
package com.dravovel.api.generic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dravovel.api.metadata.MetaEntityService;
import com.dravovel.api.settings.layout.LayoutService;
import com.dravovel.core.LinkerDB;
import com.dravovel.dto.ApprovalHistoryDTO;
import com.dravovel.dto.EntityInfoDTO;
import com.dravovel.dto.RecordDetailsDTO;
import com.dravovel.enums.ApprovalState;
import com.dravovel.enums.ResultCodeEnum;
import com.dravovel.metadata.helper.MetadataHelper;
import com.dravovel.metadata.manage.ID;
import com.dravovel.metadata.manage.entity.Entity;
import com.dravovel.metadata.manage.field.Field;
import com.dravovel.permission.PermissionManage;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.Option;
import com.dravovel.pojo.OwnInfo;
import com.dravovel.pojo.QueryParam;
import com.dravovel.pojo.R;
import com.dravovel.pojo.RecordBaseInfo;
import com.dravovel.pojo.condition.ConditionEntry;
import com.dravovel.program.service.EntityService;
import com.dravovel.program.service.filestorage.FileStorage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 通用 CRUD.
 */
@RestController
@RequestMapping("/api/generic/")
@Api(tags = "通用实体")
public class GenericEntityApi {

    /**
     * Used directly for every read in this controller, while creates, updates and deletes go
     * through entityService.
     */
    @Resource
    LinkerDB linkerDB;

    @Resource
    EntityService entityService;

    @Resource
    MetaEntityService metaEntityService;

    @Resource
    LayoutService layoutService;

    @Resource
    FileStorage fileStorage;

    @Resource
    GenericEntityService genericEntityService;

    @Resource
    GenericEntityApprovalService approvalService;

    @Resource
    PermissionManage permissionManage;

    @PostMapping("/{entity}/list")
    @ApiOperation("实体数据列表")
    public R list(@PathVariable @ApiParam("实体名") String entity, @RequestBody @ApiParam("查询参数") QueryParam queryParam) {
        // Filtering, sorting and paging are all done by genericEntityService; this handler only
        // wraps its result.
        return R.success(genericEntityService.pageList(entity, queryParam));
    }

    @GetMapping("/{entity}/quickSearch")
    @ApiOperation("根据配置的查询字段快速搜索")
    public R quickSearch(@PathVariable(name = "entity") @ApiParam("实体名") String entityName, @RequestParam @ApiParam("查询关键字") String q) {
        // The entity is looked up to obtain its id and name field names, which shape the select
        // list, the filter and the ordering.
        Entity entity = MetadataHelper.checkAndGetEntity(entityName);
        String nameField = entity.getNameField().getName();
        String idField = entity.getIdField().getName();
        // 关键字作为参数传入，避免拼接进 SQL
        String sql = String.format("select %s,%s from %s where %s like ? order by %s desc limit 10", idField, nameField, entityName, nameField, idField);
        // The keyword is wrapped in wildcards, so q "ab" binds "%ab%" and matches any name
        // containing ab; the result holds at most ten rows, highest id first.
        List<Record> models = linkerDB.query(sql, "%" + q + "%").records();
        // Each row becomes an Option pairing the raw id value with the name text.
        List<Option> results = models.stream().map(r -> new Option(r.id().getValue(), r.getString(nameField))).collect(Collectors.toList());
        return R.success(results);
    }

    @GetMapping("/get")
    @ApiOperation(value = "获取记录")
    public R get(@RequestParam @ApiParam(value = "记录id") ID id, @RequestParam(required = false) @ApiParam(value = "查询字段") String queryFields) {
        // This read feeds editing, so it is refused unless the caller may update the record.
        if (!permissionManage.canUpdate(id)) {
            return R.error(ResultCodeEnum.NO_PRIVILEGE_UPDATE_ERROR);
        }

        Record record;
        // queryFields is a comma list, so "name,phone" loads just those two fields; a missing or
        // empty value loads the whole record.
        if (queryFields != null && !queryFields.isEmpty()) {
            record = linkerDB.find(id, queryFields.split(","));
        } else {
            record = linkerDB.find(id);
        }
        if (record == null) {
            return R.error(ResultCodeEnum.RECORD_NOT_FOUND_ERROR);
        }

        // On approval-enabled entities, a record that is pending or already approved cannot be
        // edited. Any other state, including a missing one, falls through to success.
        if (record.getEntity().isEnableApproval()) {
            String approvalState = record.getString("approvalState");
            if (ApprovalState.PENDING.name().equals(approvalState)) {
                return R.error(ResultCodeEnum.AUDIT_PENDING_UPDATE_ERROR);
            } else if (ApprovalState.APPROVED.name().equals(approvalState)) {
                return R.error(ResultCodeEnum.AUDIT_APPROVED_UPDATE_ERROR);
            }
        }
        return R.success(record);
    }

    @GetMapping("/getRecordName")
    @ApiOperation(value = "获取记录名称")
    public R getRecordName(@RequestParam @ApiParam(value = "记录id数组") ID[] ids) {
        // labels runs parallel to ids, so labels[i] is the name of ids[i]; an empty ids array
        // returns an empty array.
        Object[] labels = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ID id = ids[i];
            // The entity is resolved per id because one request may mix ids from different
            // entities.
            Entity entity = MetadataHelper.checkAndGetEntity(id.getCode());
            String nameField = entity.getNameField().getName();
            Object name = linkerDB.find(id, nameField).getName();
            labels[i] = name;
        }
        return R.success(labels);

    }

    @GetMapping("/view")
    @ApiOperation("获取记录视图")
    public R view(@RequestParam @ApiParam("记录id") ID id) {
        RecordDetailsDTO recordDetails = new RecordDetailsDTO();
        // Records of detail entities, those with a main entity, are reported as not found here
        // rather than shown on their own.
        if (MetadataHelper.getEntity(id.getCode()).getMainEntity() != null) {
            return R.error(ResultCodeEnum.RECORD_NOT_FOUND_ERROR);
        }
        Record record = linkerDB.find(id);
        if (record == null) {
            return R.error(ResultCodeEnum.RECORD_NOT_FOUND_ERROR);
        }
        recordDetails.setRecord(record);

        // The record, entity info, layout and optional approval history are gathered into one DTO
        // so the view page needs a single call.
        recordDetails.setEntityInfo(metaEntityService.entityInfo(id));

        // 页面、实体布局
        String entity = MetadataHelper.checkAndGetEntity(id.getCode()).getName();
        // 默认布局构建方式为表单
        recordDetails.setLayout(layoutService.getLayout(entity, 0));

        // 有审批
        if (record.getEntity().isEnableApproval()) {
            // The element at the highest index of the history is the one stored as the last
            // approval history.
            List<ApprovalHistoryDTO> approvalHistory = approvalService.getApprovalHistory(id);
            recordDetails.setLastApprovalHistory(approvalHistory.get(approvalHistory.size() - 1));
        }
        return R.success(recordDetails);
    }

    @PostMapping("save")
    @ApiOperation("保存记录")
    public R save(@RequestBody @ApiParam("记录") String dataStr) {
        // The body is taken as a raw string and parsed here so the optional DETAILS array can be
        // separated from the main record.
        JSONObject data = JSON.parseObject(dataStr);
        // 可能包含明细是列表
        List<Record> detailRecords = new ArrayList<>();
        if (data.containsKey("DETAILS")) {
            // DETAILS is removed before the main Record is built, so the list never becomes a
            // field of the main record; each element becomes its own detail Record.
            List<JSONObject> details = (List<JSONObject>) data.remove("DETAILS");
            for (JSONObject detail : details) {
                detailRecords.add(new Record(detail));
            }
        }
        Record record = new Record(data);

        // Main and detail records are passed together. record.id() is read afterwards and returned
        // as the saved id.
        entityService.createOrUpdate(record, detailRecords);

        return R.success(record.id());
    }

    @PostMapping("deleteWithConditionEntry")
    @ApiOperation(value = "根据条件删除记录")
    public R delete(@RequestParam @ApiParam(value = "实体名") String entityName, @RequestBody @ApiParam(value = "查询条件") ConditionEntry conditionEntry) {
        entityService.delete(entityName, conditionEntry);
        return R.success();
    }

    @DeleteMapping("delete")
    @ApiOperation(value = "删除记录")
    public R delete(@RequestParam @ApiParam(value = "记录id数组") ID[] ids) {
        entityService.delete(ids);
        return R.success();
    }

    @GetMapping("baseInfo")
    @ApiOperation("查询记录的所属信息")
    public R baseInfo(@RequestParam @ApiParam("记录id") ID id) {
        // Same rule as view: detail-entity records get no base info of their own.
        if (MetadataHelper.getEntity(id.getCode()).getMainEntity() != null) {
            return R.error(ResultCodeEnum.RECORD_NOT_FOUND_ERROR);
        }

        RecordBaseInfo baseInfo = new RecordBaseInfo();
        OwnInfo ownInfo = new OwnInfo();

        Entity entity = MetadataHelper.checkAndGetEntity(id.getCode());

        Field nameField = entity.getNameField();
        String nameFieldName = nameField.getName();

        // 选择器字符串需要一个特殊的字段控制显示 label
        if (MetadataHelper.isLabelField(nameField)) {
            // For a label field, the name is selected twice, so "status" becomes "status,&status"
            // and the query also returns its display label.
            nameFieldName += ",&" + nameFieldName;
        }

        // 用户实体
        if (entity.getName().equals("User")) {
            // A User record owns itself. Its dept field is a JSON object whose value and label
            // keys give the department id and name, and its avatar is turned into a URL.
            Record record = linkerDB.find(id);
            JSONObject ownDept = record.getJSONObject("dept");
            ownInfo.setOwnDeptId(ownDept.getLong("value"));
            ownInfo.setOwnDeptName(ownDept.getString("label"));
            ownInfo.setAvatar(fileStorage.url(record.getString("avatar")));
            ownInfo.setOwnUserId(id.getValue());
            ownInfo.setOwnUserName(record.getString("userName"));
            baseInfo.setTitle(record.getDisplayName());
        } else if ("Dept".equals(entity.getName())) {
            // 所属部门是 本部门
            Record record = linkerDB.find(id);
            // A Dept record is its own owning department and has no owning user or avatar.
            ownInfo.setOwnDeptId(id.getValue());
            ownInfo.setOwnDeptName(record.getString("deptName"));
            ownInfo.setAvatar(null);
            ownInfo.setOwnUserId(null);
            ownInfo.setOwnUserName(null);
            baseInfo.setTitle(record.getDisplayName());
        } else {
            // 其他实体
            List<Record> records = linkerDB.records(
                    "select " + nameFieldName + ",ownUser, &ownUser, ownUser.avatar, ownDept, &ownDept " +
                            " from " + entity.getName() + " where " + entity.getIdField().getName() + " = ?", id);
            // When no row matches, ownInfo stays empty and no title is set, yet the call still
            // succeeds.
            if (!records.isEmpty()) {
                Record record = records.get(0);
                // ownDept and ownUser were selected together with their & forms, so each comes
                // back as JSON holding value and label.
                JSONObject ownDept = record.getJSONObject("ownDept");
                JSONObject ownUser = record.getJSONObject("ownUser");

                ownInfo.setOwnDeptId(ownDept.getLong("value"));
                ownInfo.setOwnDeptName(ownDept.getString("label"));
                // The joined path ownUser.avatar is read under that exact key and converted to a
                // URL.
                ownInfo.setAvatar(fileStorage.url(record.getString("ownUser.avatar")));
                ownInfo.setOwnUserId(ownUser.getLong("value"));
                ownInfo.setOwnUserName(ownUser.getString("label"));
                baseInfo.setTitle(record.getDisplayName());
            }
        }

        baseInfo.setOwnInfo(ownInfo);

        // The entity info is built from the resolved entity, so it is present even when no record
        // row was found.
        baseInfo.setEntityInfo(new EntityInfoDTO(entity));

        return R.success(baseInfo);
    }

    @GetMapping("detailRecords")
    @ApiOperation("查询主记录的明细记录列表")
    public R detailRecords(@RequestParam @ApiParam("主记录id") ID mainId, @RequestParam @ApiParam("明细实体名") String detailEntityName) {
        // 实体名先经元数据校验，再拼接进查询
        String entityName = MetadataHelper.checkAndGetEntity(detailEntityName).getName();
        // Detail rows are matched through their mainId column; the entity name comes from the
        // metadata lookup rather than straight from the request.
        return R.success(linkerDB.records("select &* from " + entityName + " where mainId = ?", mainId));
    }
}
