/*
 * Runs a batch update as a progress task. It resolves the target record ids, then for each one
 * loads the record, sets the configured field and saves it through the entity service, counting
 * successes, collecting per-record errors and advancing progress. Cancellation is checked before
 * each record.
 */
package com.dravovel.program.manager.progresstask;

import com.alibaba.fastjson.JSONObject;
import com.dravovel.enums.BatchUpdateType;
import com.dravovel.exception.LinkerApplicationException;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;
import com.dravovel.pojo.batchupdate.BatchUpParams;
import com.dravovel.program.service.QueryService;
import com.dravovel.system.Beans;
import com.dravovel.system.UserContext;
import com.dravovel.util.AviatorUtil;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 批量更新任务：把选中记录的一个字段设为指定值或脚本计算结果
 */
public class BatchUpdateProcessTask extends ProgressTask {

    private final BatchUpParams params;

    public BatchUpdateProcessTask(BatchUpParams params) {
        // The task is bound to the user who is current when it is constructed.
        super(UserContext.getUser());
        this.params = params;
    }

    @Override
    public String getTaskName() {
        return "批量更新";
    }

    @Override
    public void exec() {
        List<ID> ids = recordIds();
        setTotal(ids.size());
        // For VALUES the value is converted once, up front; for SCRIPT it is computed per record
        // in the loop, and any other type sets the field to null.
        Object value = params.getType() == BatchUpdateType.VALUES ? fieldValue() : null;
        for (ID id : ids) {
            if (canceled) {
                break;
            }
            try {
                Record record = linkerDB.find(id);
                if (record == null) {
                    throw new LinkerApplicationException("记录不存在");
                }
                record.set(params.getField(), params.getType() == BatchUpdateType.SCRIPT ? AviatorUtil.execute(String.valueOf(params.getValue()), id) : value);
                entityService.createOrUpdate(record);
                successful++;
            } catch (Exception e) {
                // One failing record does not stop the batch; its id and message are collected.
                errorMessage.add(id + ": " + e.getMessage());
            }
            // Progress also advances for failed records, so processed reaches the total unless the
            // task is canceled.
            setProcessed(processed + 1);
        }
        if (!params.isBackgroundExecution() && !errorMessage.isEmpty()) {
            // Foreground runs report all errors as one exception after the loop, joined by '; ';
            // background runs leave them in errorMessage.
            throw new LinkerApplicationException(String.join("; ", errorMessage));
        }
    }

    /**
     * 指定了 ids 时更新这些记录，否则更新实体中符合条件的记录
     */
    private List<ID> recordIds() {
        if (params.getIds() != null && !params.getIds().isEmpty()) {
            return params.getIds().stream().map(ID::id).collect(Collectors.toList());
        }
        return Beans.get(QueryService.class).queryOnlyId(params.getEntity(), params.getConditionEntry()).stream()
                .map(Record::id).collect(Collectors.toList());
    }

    /**
     * 按字段类型转换值（与保存记录的 JSON 转换一致）
     */
    private Object fieldValue() {
        JSONObject json = new JSONObject();
        JSONObject meta = new JSONObject();
        meta.put("name", params.getEntity());
        json.put("@metaentity", meta);
        json.put(params.getField(), params.getValue());
        // Builds a one-field JSON record tagged with the entity name, so that Record converts the
        // raw value by the field's type.
        return new Record(json).get(params.getField());
    }
}
