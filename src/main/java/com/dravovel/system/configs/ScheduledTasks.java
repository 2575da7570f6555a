/*
 * Runs periodic maintenance: a serial number reset at midnight and a progress-task sync every 30
 * seconds.
 */
package com.dravovel.system.configs;

import com.dravovel.program.manager.progresstask.ProgressTaskManager;
import com.dravovel.program.service.serialnumber.SerialNumberService;

import javax.annotation.Resource;

import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 定时任务
 */
@Component
@EnableScheduling
public class ScheduledTasks {

    @Resource
    SerialNumberService serialNumberService;

    @Resource
    ProgressTaskManager progressTaskManager;

    /**
     * 每天零点按周期重置流水号
     */
    @Scheduled(cron = "0 0 0 * * ?")
    public void resetSerialNumber() {
        // The cron fields are second, minute, hour, day, month and weekday, read in the server's
        // default time zone.
        serialNumberService.reset();
    }

    /**
     * 同步进度任务状态，清理已结束的任务
     */
    @Scheduled(fixedDelay = 30000)
    public void progressTask() {
        // fixedDelay starts each run 30 seconds after the previous one ends, so runs never
        // overlap; persistence is updated before clear is called.
        progressTaskManager.updatePersistence();
        progressTaskManager.clear();
    }
}
