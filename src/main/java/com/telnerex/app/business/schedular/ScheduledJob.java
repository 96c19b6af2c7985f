package com.telnerex.app.business.schedular;

/**
 * Result of scheduling a job: its name, the first fire date as text, and the trigger name and key
 * name, which are the same string for every scheduler here.
 */
public class ScheduledJob {

    private String jobName;
    private String scheduleDate;
    private String triggerName;
    private String triggerKey;

    public ScheduledJob(String jobName, String scheduleDate, String triggerName, String triggerKey) {
        this.jobName = jobName;
        this.scheduleDate = scheduleDate;
        this.triggerName = triggerName;
        this.triggerKey = triggerKey;
    }

    public String getJobName() {
        return jobName;
    }

    public String getScheduleDate() {
        return scheduleDate;
    }

    public String getTriggerName() {
        return triggerName;
    }

    public String getTriggerKey() {
        return triggerKey;
    }

    @Override
    public String toString() {
        return "ScheduledJob{jobName='" + jobName + "', scheduleDate='" + scheduleDate + "', triggerName='"
                + triggerName + "', triggerKey='" + triggerKey + "'}";
    }
}
