package com.telnerex.app.business.interfaces;

import com.telnerex.app.business.schedular.Schedule;
import com.telnerex.app.business.schedular.ScheduledJob;

import java.util.Map;

import org.quartz.SchedulerException;

/**
 * Schedules the crawl of one data source per job id. The job id is the data source's job name key,
 * and the trigger of a job carries the same name.
 */
public interface DataCubeScheduler {

    /**
     * Replaces any job already stored under jobId and schedules it by the given schedule.
     */
    ScheduledJob schedule(String jobId, Schedule schedule) throws Exception;

    /**
     * Always holds a non-null Boolean under "running", true while the trigger's job executes.
     */
    Map<String, Object> getStatus(String triggerName) throws SchedulerException;

    /**
     * Interrupts the job if it is executing and removes its trigger. The job itself stays stored.
     */
    void stop(String jobId) throws SchedulerException;

    void delete(String jobId) throws SchedulerException;

    void stopAllJobs() throws SchedulerException;

    void deleteAllJobs() throws SchedulerException;
}
