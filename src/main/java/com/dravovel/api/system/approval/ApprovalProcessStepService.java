/*
 * Persists approval process steps through LinkerDB and edits each step's nextSteps array of
 * following step IDs. Connect and disconnect load only that field of the source step, treat null
 * as empty, edit a list copy and save it back.
 */
package com.dravovel.api.system.approval;

import com.dravovel.core.LinkerDB;
import com.dravovel.metadata.manage.ID;
import com.dravovel.persistence.manage.Record;

import java.util.ArrayList;
import java.util.Arrays;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ApprovalProcessStepService {

    private static final Logger log = LoggerFactory.getLogger(ApprovalProcessStepService.class);

    @Resource
    LinkerDB linkerDB;

    public void save(Record record) {
        // A record with no id is treated as new and seeded with the default position string;
        // saving an existing step leaves its position untouched.
        if (record.id() == null) {
            record.setString("position", "{x:50, y:50}");
        }
        linkerDB.save(record);
    }

    public Record get(ID approvalProcessStepId) {
        return linkerDB.find(approvalProcessStepId);
    }

    public void delete(ID approvalProcessStepId) {
        linkerDB.delete(approvalProcessStepId);
    }

    public void connect(ID sourceId, ID targetId) {
        // 获取源步骤的后续步骤
        Record record = linkerDB.find(sourceId, "nextSteps");
        ID[] nextSteps = record.getIDArray("nextSteps");
        if (nextSteps == null) {
            nextSteps = new ID[0];
        }
        ArrayList<ID> nextStepsList = new ArrayList<>(Arrays.asList(nextSteps));
        // Duplicates are refused through ID equality: with [A, B], connecting B returns without
        // saving, while connecting C stores [A, B, C] in that order.
        if (nextStepsList.contains(targetId)) {
            return; // 已经存在
        }
        nextStepsList.add(targetId);
        record.set("nextSteps", nextStepsList.toArray(new ID[0]));
        linkerDB.save(record);
    }

    public void disconnect(String sourceId, String targetId) {
        if ("start".equals(sourceId) || "end".equals(targetId)) {
            return;
        }
        Record record = linkerDB.find(ID.id(sourceId), "nextSteps");
        ID[] nextSteps = record.getIDArray("nextSteps");
        if (nextSteps == null) {
            nextSteps = new ID[0];
        }
        ArrayList<ID> nextStepsList = new ArrayList<>(Arrays.asList(nextSteps));
        // Only the first equal ID is removed; if the target is absent, the unchanged list is still
        // saved.
        nextStepsList.remove(ID.id(targetId));
        record.set("nextSteps", nextStepsList.toArray(new ID[0]));
        linkerDB.save(record);
    }


}
