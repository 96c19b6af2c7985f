package com.telnerex.app.business.schedular;

import static org.quartz.CronScheduleBuilder.cronSchedule;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

import com.telnerex.app.business.interfaces.DataCubeScheduler;
import com.telnerex.app.business.schedular.Schedule.JobRepeatUnits;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.DirectSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.simpl.RAMJobStore;
import org.quartz.simpl.SimpleThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data source schedules on their own in-memory Quartz scheduler. Each job runs SolrJob for one
 * data source; job and trigger share the job id as name, in the default group. Nothing survives a
 * restart, so AdminScheduler schedules the stored data sources again at start-up.
 */
@Singleton
public class DefaultSchedular implements DataCubeScheduler {
    private static final Logger log = LoggerFactory.getLogger(DefaultSchedular.class);
    /**
     * Caps how many scheduled crawls can be starting at the same time. A job only starts the crawl,
     * which then runs on the crawler's own threads.
     */
    private static final int DEFAULT_THREAD_COUNT = 10;

    private Scheduler scheduler;
    private StatusTriggerListener statusListener = new StatusTriggerListener();

    static {
        System.setProperty("org.terracotta.quartz.skipUpdateCheck", "true");
    }

    @Inject
    public DefaultSchedular(SolrQuartzJobFactory jobFactory) throws SchedulerException {
        log.info("Initializing data source scheduler");
        DirectSchedulerFactory schedFactory = DirectSchedulerFactory.getInstance();
        // The prefix keeps the name apart from SystemScheduler's, which may be created in the same
        // millisecond.
        String name = "datasource_scheduler_" + System.currentTimeMillis();

        SimpleThreadPool threadPool = new SimpleThreadPool(DEFAULT_THREAD_COUNT, Thread.NORM_PRIORITY);
        threadPool.setMakeThreadsDaemons(true);
        threadPool.initialize();

        schedFactory.createScheduler(name, name, threadPool, new RAMJobStore());
        scheduler = schedFactory.getScheduler(name);
        scheduler.getListenerManager().addTriggerListener(statusListener);
        scheduler.setJobFactory(jobFactory);
        scheduler.start();
    }

    /**
     * Cron expression (seconds first, Quartz syntax) for a schedule:
     * MINUTE every m minutes from the full hour ("0 0/m * * * ?", every minute when m is 0),
     * HOURLY at minute m, DAILY at h:m, WEEKLY at h:m on the schedule's day
     * (DisplayDay numbers 1=Sunday..7=Saturday are Quartz's day-of-week numbers).
     */
    static String toCronExpression(Schedule schedule) {
        JobRepeatUnits unit = schedule.getRepeatUnit();
        int minute = schedule.getMinute();
        int hour = schedule.getHour();
        if (unit == null) {
            unit = JobRepeatUnits.INVALID;
        }
        switch (unit) {
        case MINUTE:
            return minute > 0 ? "0 0/" + minute + " * * * ?" : "0 * * * * ?";
        case HOURLY:
            return "0 " + minute + " * * * ?";
        case DAILY:
            return "0 " + minute + " " + hour + " * * ?";
        case WEEKLY:
            return "0 " + minute + " " + hour + " ? * " + schedule.getDay().getNumber();
        default:
            throw new IllegalArgumentException("Invalid repeat unit in " + schedule);
        }
    }

    @Override
    public ScheduledJob schedule(String jobId, Schedule schedule) throws Exception {
        JobKey jobKey = new JobKey(jobId);
        String cron = toCronExpression(schedule);

        JobDetail job = newJob(SolrJob.class)
                .withIdentity(jobKey)
                .usingJobData(SolrJob.DS_ID, schedule.getDsId())
                .usingJobData(SolrJob.JOB_ID, jobId)
                .storeDurably()
                .build();

        // A start time in the past would make the first fire time a misfire, which Quartz fires at
        // once. Starting from now keeps the first run on the next time the cron matches.
        Date startTime = schedule.getStartTime();
        Date now = new Date();
        if (startTime.before(now)) {
            startTime = now;
        }
        Trigger trigger = newTrigger()
                .withIdentity(jobId)
                .startAt(startTime)
                .withSchedule(cronSchedule(cron))
                .build();

        if (scheduler.checkExists(jobKey)) {
            log.info("Job [{}] already exists, replacing it", jobId);
            scheduler.deleteJob(jobKey);
        }
        Date firstFire = scheduler.scheduleJob(job, trigger);
        log.info("Job {} scheduled with cron [{}], first run at {}", jobId, cron, firstFire);

        return new ScheduledJob(jobKey.getName(), firstFire.toString(),
                trigger.getKey().getName(), trigger.getKey().getName());
    }

    @Override
    public Map<String, Object> getStatus(String triggerName) throws SchedulerException {
        Map<String, Object> status = new HashMap<>();
        status.put("triggerName", triggerName);
        status.put("running", Boolean.valueOf(statusListener.isRunning(triggerName)));
        return status;
    }

    @Override
    public void stop(String jobId) throws SchedulerException {
        JobKey jobKey = new JobKey(jobId);
        if (isExecuting(jobKey)) {
            log.info("Interrupting job [{}]", jobId);
            scheduler.interrupt(jobKey);
        }
        scheduler.unscheduleJob(new TriggerKey(jobId));
    }

    @Override
    public void delete(String jobId) throws SchedulerException {
        scheduler.deleteJob(new JobKey(jobId));
    }

    @Override
    public void stopAllJobs() throws SchedulerException {
        for (JobExecutionContext context : scheduler.getCurrentlyExecutingJobs()) {
            scheduler.interrupt(context.getFireInstanceId());
        }
        List<TriggerKey> triggerKeys = new ArrayList<>(scheduler.getTriggerKeys(GroupMatcher.anyTriggerGroup()));
        scheduler.unscheduleJobs(triggerKeys);
    }

    @Override
    public void deleteAllJobs() throws SchedulerException {
        List<JobKey> jobKeys = new ArrayList<>(scheduler.getJobKeys(GroupMatcher.anyJobGroup()));
        scheduler.deleteJobs(jobKeys);
    }

    private boolean isExecuting(JobKey jobKey) throws SchedulerException {
        for (JobExecutionContext context : scheduler.getCurrentlyExecutingJobs()) {
            if (context.getJobDetail().getKey().equals(jobKey)) {
                return true;
            }
        }
        return false;
    }
}
