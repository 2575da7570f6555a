/*
 * Runs a batch update described by the request parameters, either directly on the calling thread
 * or through the progress task manager, as chosen by the parameters' background flag.
 */
package com.dravovel.api.system.batchupdate;

import com.dravovel.pojo.batchupdate.BatchUpParams;
import com.dravovel.program.manager.progresstask.BatchUpdateProcessTask;
import com.dravovel.program.manager.progresstask.ProgressTaskManager;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class BatchUpdateService {

    @Resource
    ProgressTaskManager progressTaskManager;

    public void handle(BatchUpParams params) {
        BatchUpdateProcessTask processTask = new BatchUpdateProcessTask(params);
        if (params.isBackgroundExecution()) {
            progressTaskManager.submitTask(processTask);
        } else {
            // Inline execution blocks the HTTP request until exec returns.
            processTask.exec();
        }
    }

}
