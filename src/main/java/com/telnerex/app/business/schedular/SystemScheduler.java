/*
 * Creates one in-memory Quartz scheduler when the singleton is built, then registers a fixed set
 * of recurring maintenance jobs on it on demand. Each private inner class extends BaseScheduler
 * and supplies a job key, a job detail, a trigger and a validate check. BaseScheduler.schedule
 * runs validate, then either attaches the new trigger to an already stored job or stores job and
 * trigger together. Each public schedule method builds a fresh inner instance over the shared
 * scheduler, coreContainer and cvConfig and calls schedule; startAllSystemSchedules calls six of
 * them in a fixed order. Scheduling failures are logged inside schedule rather than thrown to
 * callers.
 */
package com.telnerex.app.business.schedular;

import static org.quartz.CronScheduleBuilder.dailyAtHourAndMinute;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.SimpleScheduleBuilder.simpleSchedule;
import static org.quartz.TriggerBuilder.newTrigger;

import com.telnerex.common.util.CommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.config.CvConfig;
import com.telnerex.solr.core.CvCoreContainer;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.quartz.impl.DirectSchedulerFactory;
import org.quartz.simpl.RAMJobStore;
import org.quartz.simpl.SimpleThreadPool;
import org.quartz.spi.JobStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice keeps a single instance per injector, so the constructor, and with it the creation of a
 * Quartz scheduler, runs once per injector.
 */
@Singleton
public class SystemScheduler {
    private static final Logger log = LoggerFactory.getLogger(SystemScheduler.class);
    /**
     * Assigned to threadCount in the constructor, so at most ten jobs can run at the same time.
     */
    private static final int DEFAULT_THREAD_COUNT = 10;

    private Scheduler scheduler;
    /**
     * Listener maps keyed by listener name; the constructor registers whatever these maps hold at
     * that moment, so entries put in later are never attached to the scheduler.
     */
    private Map<String, JobListener> jobListeners = Collections.synchronizedMap(new HashMap<String, JobListener>());
    private Map<String, TriggerListener> triggerListeners = Collections
            .synchronizedMap(new HashMap<String, TriggerListener>());
    /**
     * Put into triggerListeners by the constructor under its own getName() value, so it is the
     * trigger listener present when registration runs.
     */
    private StatusTriggerListener statusListener = new StatusTriggerListener();
    private int threadCount = 0;

    private CvCoreContainer coreContainer;
    private CvConfig cvConfig;

    static {
        // Set in a static initializer so the property is already in place before the constructor
        // asks Quartz to create a scheduler.
        System.setProperty("org.terracotta.quartz.skipUpdateCheck", "true");
    }

    /**
     * Construction order matters: listeners are collected first, the thread pool and store are
     * built, the scheduler is created and looked up by name, listeners and the job factory are
     * attached, and only then is it started.
     */
    @Inject
    public SystemScheduler(SolrQuartzJobFactory jobFactory, CvCoreContainer coreContainer, CvConfig cvConfig)
            throws SchedulerException {
        log.info("Initializing System Scheduler");

        // Must come before the loop at the end of the constructor that attaches trigger listeners,
        // or the status listener would not be registered.
        triggerListeners.put(statusListener.getName(), statusListener);

        DirectSchedulerFactory schedFactory = DirectSchedulerFactory.getInstance();
        // The current time in milliseconds makes the name differ between constructions, because
        // DirectSchedulerFactory keeps schedulers in a repository keyed by name; the same string
        // is also used as the instance id.
        String name = "scheduler_" + System.currentTimeMillis();
            
        threadCount = DEFAULT_THREAD_COUNT;

        SimpleThreadPool threadPool = new SimpleThreadPool(threadCount, Thread.NORM_PRIORITY);
        // Daemon worker threads do not keep the JVM alive once the other threads have ended.
        threadPool.setMakeThreadsDaemons(true);
        // The pool has to be initialized before it is handed to createScheduler.
        threadPool.initialize();

        // RAMJobStore keeps jobs and triggers only in memory, so nothing survives a restart and
        // the schedules have to be registered again on every run.
        JobStore store = new RAMJobStore();
        schedFactory.createScheduler(name, name, threadPool, store);

        scheduler = schedFactory.getScheduler(name);

        for (JobListener listener : jobListeners.values()) {
            scheduler.getListenerManager().addJobListener(listener);
        }

        for (TriggerListener listener : triggerListeners.values()) {
            scheduler.getListenerManager().addTriggerListener(listener);
        }

        this.coreContainer = coreContainer;
        this.cvConfig = cvConfig;

        // Set before start so every job class is instantiated through SolrQuartzJobFactory rather
        // than the default Quartz factory.
        scheduler.setJobFactory(jobFactory);
        // The scheduler is already running when the schedule methods are called, so a trigger
        // added later fires as soon as it is due.
        scheduler.start();
    }

    /**
     * Template for one system job: subclasses give a fixed key, a job detail, a trigger and a
     * precondition, and schedule combines them.
     */
    private abstract class BaseScheduler {

        /**
         * Shadows the outer field; every public schedule method passes in the same outer
         * scheduler, so both refer to one instance.
         */
        protected Scheduler scheduler;
        protected CvCoreContainer coreContainer;

        protected BaseScheduler(Scheduler scheduler, CvCoreContainer coreContainer) {
            super();
            this.scheduler = scheduler;
            this.coreContainer = coreContainer;
        }

        protected abstract JobDetail createJobDetail();

        protected abstract JobKey getJobKey();

        protected abstract Trigger getTrigger();

        /**
         * Returns a ScheduledJob describing the first fire time, or null when validate returns
         * false or any step throws.
         */
        public ScheduledJob schedule() {
            Date scheduleDate;
            ScheduledJob job = null;
            JobKey jobKey = getJobKey();
            try {
                if (!validate()) {
                    return job;
                }
                JobDetail jobDetail = scheduler.getJobDetail(jobKey);
                Trigger trigger = getTrigger();
                // A job found under the key means an earlier call stored it; because the job keys
                // are constants, a second call lands here instead of adding a duplicate job.
                if (jobDetail != null) {
                    log.info("Job [{}] already exists, executing the trigger", jobKey.getName());
                    // The trigger from getTrigger names no job, and scheduleJob(trigger) needs
                    // one, so it is rebuilt through its builder bound to the existing job key.
                    trigger = trigger.getTriggerBuilder().forJob(jobKey).build();
                    // When a trigger with the same key exists, rescheduleJob replaces it and
                    // returns the new first fire time; otherwise the trigger is added. For
                    // example, calling scheduleIndexServerStats twice replaces the hourly trigger
                    // and moves its start to the configured delay after the second call.
                    scheduleDate = scheduler.checkExists(trigger.getKey())
                            ? scheduler.rescheduleJob(trigger.getKey(), trigger)
                            : scheduler.scheduleJob(trigger);
                } else {
                    jobDetail = createJobDetail();
                    log.info("Created new job [{}] and added to schedule", jobKey.getName());
                    // Stores the job and the trigger in one call, which binds the trigger to the
                    // new job and returns its first fire time.
                    scheduleDate = scheduler.scheduleJob(jobDetail, trigger);
                }
                log.info("Job {} scheduled at {}", jobKey.getName(), scheduleDate.toString());

                // Records the job name, the first fire time as text and the trigger key name for
                // the caller.
                job = new ScheduledJob(jobKey.getName(), scheduleDate.toString(),
                        trigger.getKey().getName(), trigger.getKey().getName());
            } catch (Exception e) {
                // Catches every Exception, including ones thrown from validate or from trigger
                // building, so one failing job never reaches the caller; only a brief error detail
                // is logged.
                log.error("Failed to schedule job [{}] : {}", jobKey.getName(),
                        StackTraceUtil.getBriefErrorDetail(e));
            }
            return job;
        }

        protected abstract boolean validate();
    }

    private class WebAnalyticsScheduler extends BaseScheduler {

        /**
         * Job and trigger use the same name and group, so the trigger key mirrors the job key and
         * stays the same on every call.
         */
        private final static String JOB_NAME = "Web analytics job";
        private final static String WEB_ANALYTICS_GROUP = "WEB_ANALYTICS";

        private JobKey jobKey = new JobKey(JOB_NAME, WEB_ANALYTICS_GROUP);

        public WebAnalyticsScheduler(Scheduler scheduler, CvCoreContainer coreContainer) {
            super(scheduler, coreContainer);
        }

        @Override
        protected JobDetail createJobDetail() {
            // Stores the job name in the job data map under jobId for the running job.
            JobDetail job = newJob(WebAnalyticsPruneJob.class)
                    .withIdentity(jobKey)
                    .usingJobData("jobId", JOB_NAME)
                    .build();
            return job;
        }

        @Override
        protected JobKey getJobKey() {
            return jobKey;
        }

        @Override
        protected Trigger getTrigger() {
            // dailyAtHourAndMinute(0, 0) is a cron schedule for midnight in the scheduler's
            // default time zone; startNow only sets the earliest allowed time, so the first fire
            // is the next midnight.
            Trigger trigger = newTrigger()
                    .withIdentity(JOB_NAME, WEB_ANALYTICS_GROUP)
                    .startNow()
                    .withSchedule(dailyAtHourAndMinute(0, 0))
                    .build();
            return trigger;
        }

        @Override
        protected boolean validate() {
            // Scheduling depends on which role ids coreContainer reports as installed; a null
            // collection would throw here and be caught in schedule.
            Collection<Integer> installedRoles = coreContainer.getInstalledRoleIds();

            log.info("Installed roles are {}", installedRoles.toString());
            // 9 is the web analytics role id
            if (!installedRoles.contains(9)) {
                // Returning false makes schedule return null without touching the scheduler.
                log.info("Web analytics role {} is not enabled.", 9);
                return false;
            }
            return true;
        }

    }

    private class IndexServerStatsScheduler extends BaseScheduler {
        private final static String JOB_NAME = "Index server stats sync";
        private final static String INDEX_SERVER_STATS_GROUP = "INDEX_SERVER_STATS_SYNC";

        private JobKey jobKey = new JobKey(JOB_NAME, INDEX_SERVER_STATS_GROUP);

        protected IndexServerStatsScheduler(Scheduler scheduler, CvCoreContainer coreContainer) {
            super(scheduler, coreContainer);
        }

        @Override
        protected JobDetail createJobDetail() {
            // Several schedulers here use IndexServerInfoSync as the job class and differ only in
            // the jobType and pruneType values in the job data map.
            JobDetail job = newJob(IndexServerInfoSync.class)
                    .withIdentity(jobKey)
                    .usingJobData("jobId", JOB_NAME)
                    .usingJobData("jobType", "stats_job")
                    .build();
            return job;
        }

        @Override
        protected JobKey getJobKey() {
            return jobKey;
        }

        @Override
        protected Trigger getTrigger() {
            // Hourly trigger, starting some time after startup
            int statsSyncDelayOnStartup = cvConfig.getStatsSyncDelayOnStartup();
            // The first run is delayed from the time getTrigger is called; with a configured delay
            // of 5 minutes and a call at 10:00, runs fall at 10:05, 11:05, 12:05 and onward.
            Date startTime = DateUtils.addMinutes(new Date(), statsSyncDelayOnStartup);

            Trigger trigger = newTrigger()
                    .withIdentity(JOB_NAME, INDEX_SERVER_STATS_GROUP)
                    .startAt(startTime)
                    .withSchedule(simpleSchedule()
                            .withIntervalInHours(1)
                            .repeatForever())
                    .build();

            return trigger;
        }

        @Override
        protected boolean validate() {
            // Every index server job here returns false when CommonUtils reports a SolrCloud
            // setup, so none of them is registered in that mode.
            if (CommonUtils.isSolrCloudSetup()) {
                log.info(JOB_NAME + " schedule not supported for solr cloud mode");
                return false;
            }
            return true;
        }
    }

    private class IndexServerStatsPruneScheduler extends BaseScheduler {
        private final static String JOB_NAME = "Index server stats prune";
        private final static String INDEX_SERVER_STATS_PRUNE_GROUP = "INDEX_SERVER_STATS_PRUNE";

        private JobKey jobKey = new JobKey(JOB_NAME, INDEX_SERVER_STATS_PRUNE_GROUP);

        protected IndexServerStatsPruneScheduler(Scheduler scheduler, CvCoreContainer coreContainer) {
            super(scheduler, coreContainer);
        }

        @Override
        protected JobDetail createJobDetail() {
            // The stats-prune variant passes jobType prune_job and the INDEX_SERVER_STATS prune
            // type value.
            JobDetail job = newJob(IndexServerInfoSync.class)
                    .withIdentity(jobKey)
                    .usingJobData("jobId", JOB_NAME)
                    .usingJobData("jobType", "prune_job")
                    .usingJobData("pruneType", IndexServerInfoSync.PruneType.INDEX_SERVER_STATS.getValue())
                    .build();
            return job;
        }

        @Override
        protected JobKey getJobKey() {
            return jobKey;
        }

        @Override
        protected Trigger getTrigger() {
            // Daily trigger, starting immediately
            Trigger trigger = newTrigger()
                    .withIdentity(JOB_NAME, INDEX_SERVER_STATS_PRUNE_GROUP)
                    .startNow()
                    .withSchedule(dailyAtHourAndMinute(0, 0))
                    .build();

            return trigger;
        }

        @Override
        protected boolean validate() {
            if (CommonUtils.isSolrCloudSetup()) {
                log.info(JOB_NAME + " schedule not supported for solr cloud mode");
                return false;
            }
            return true;
        }
    }

    private class IndexServerMetricsScheduler extends BaseScheduler {
        private final static String JOB_NAME = "Index server metrics sync";
        private final static String INDEX_SERVER_METRICS_GROUP = "INDEX_SERVER_METRICS_SYNC";

        private JobKey jobKey = new JobKey(JOB_NAME, INDEX_SERVER_METRICS_GROUP);

        protected IndexServerMetricsScheduler(Scheduler scheduler, CvCoreContainer coreContainer) {
            super(scheduler, coreContainer);
        }

        @Override
        protected JobDetail createJobDetail() {
            JobDetail job = newJob(IndexServerInfoSync.class).withIdentity(jobKey)
                    .usingJobData("jobId", JOB_NAME)
                    .usingJobData("jobType", "metrics_job")
                    .build();
            return job;
        }

        @Override
        protected JobKey getJobKey() {
            return jobKey;
        }

        @Override
        protected Trigger getTrigger() {
            // Reuses the stats startup delay, so the metrics job and the stats job first run after
            // the same delay.
            int statsSyncDelayOnStartup = cvConfig.getStatsSyncDelayOnStartup();
            Date startTime = DateUtils.addMinutes(new Date(), statsSyncDelayOnStartup);

            // The repeat interval comes from configuration in minutes; with 15 and a start at
            // 10:05, runs fall at 10:05, 10:20, 10:35 and onward.
            int interval = cvConfig.getSolrMetricsSchedulerIntervalMins();
            Trigger trigger = newTrigger()
                    .withIdentity(JOB_NAME, INDEX_SERVER_METRICS_GROUP)
                    .startAt(startTime)
                    .withSchedule(simpleSchedule()
                            .withIntervalInMinutes(interval)
                            .repeatForever())
                    .build();

            return trigger;
        }

        @Override
        protected boolean validate() {
            if (CommonUtils.isSolrCloudSetup()) {
                log.info(JOB_NAME + " schedule not supported for solr cloud mode");
                return false;
            }
            return true;
        }
    }

    private class IndexServerMetricsPruneScheduler extends BaseScheduler {

        private final static String JOB_NAME = "Index server metrics prune";
        private final static String INDEX_SERVER_METRICS_PRUNE_GROUP = "INDEX_SERVER_METRICS_PRUNE";

        private JobKey jobKey = new JobKey(JOB_NAME, INDEX_SERVER_METRICS_PRUNE_GROUP);

        protected IndexServerMetricsPruneScheduler(Scheduler scheduler, CvCoreContainer coreContainer) {
            super(scheduler, coreContainer);
        }

        @Override
        protected JobDetail createJobDetail() {
            // Same job class and jobType as the other prune jobs; only pruneType,
            // INDEX_SERVER_METRICS here, differs.
            JobDetail job = newJob(IndexServerInfoSync.class).withIdentity(jobKey)
                    .usingJobData("jobId", JOB_NAME)
                    .usingJobData("jobType", "prune_job")
                    .usingJobData("pruneType", IndexServerInfoSync.PruneType.INDEX_SERVER_METRICS.getValue())
                    .build();
            return job;
        }

        @Override
        protected JobKey getJobKey() {
            return jobKey;
        }

        @Override
        protected Trigger getTrigger() {
            // Daily trigger, starting immediately
            Trigger trigger = newTrigger()
                    .withIdentity(JOB_NAME, INDEX_SERVER_METRICS_PRUNE_GROUP)
                    .startNow()
                    .withSchedule(dailyAtHourAndMinute(0, 0))
                    .build();

            return trigger;
        }

        @Override
        protected boolean validate() {
            if (CommonUtils.isSolrCloudSetup()) {
                log.info(JOB_NAME + " schedule not supported for solr cloud mode");
                return false;
            }
            return true;
        }
    }

    private class IndexServerInfoPruneScheduler extends BaseScheduler {

        private final static String JOB_NAME = "Index server info prune";
        private final static String INDEX_SERVER_INFO_PRUNE_GROUP = "INDEX_SERVER_INFO_PRUNE";

        private JobKey jobKey = new JobKey(JOB_NAME, INDEX_SERVER_INFO_PRUNE_GROUP);

        protected IndexServerInfoPruneScheduler(Scheduler scheduler, CvCoreContainer coreContainer) {
            super(scheduler, coreContainer);
        }

        @Override
        protected JobDetail createJobDetail() {
            // Uses the same INDEX_SERVER_STATS prune type as IndexServerStatsPruneScheduler but
            // its own job key, so when both are scheduled, two separate jobs are stored and both
            // fire at midnight.
            JobDetail job = newJob(IndexServerInfoSync.class).withIdentity(jobKey)
                    .usingJobData("jobId", JOB_NAME)
                    .usingJobData("jobType", "prune_job")
                    .usingJobData("pruneType", IndexServerInfoSync.PruneType.INDEX_SERVER_STATS.getValue())
                    .build();
            return job;
        }

        @Override
        protected JobKey getJobKey() {
            return jobKey;
        }

        @Override
        protected Trigger getTrigger() {
            // Daily trigger, starting immediately
            Trigger trigger = newTrigger()
                    .withIdentity(JOB_NAME, INDEX_SERVER_INFO_PRUNE_GROUP)
                    .startNow()
                    .withSchedule(dailyAtHourAndMinute(0, 0))
                    .build();

            return trigger;
        }

        @Override
        protected boolean validate() {
            if (CommonUtils.isSolrCloudSetup()) {
                log.info(JOB_NAME + " schedule not supported for solr cloud mode");
                return false;
            }
            return true;
        }

    }

    private class ComplianceAuditPrune extends BaseScheduler {

        private final static String JOB_NAME = "Compliance Audit Prune";
        private final static String COMPLIANCE_AUDIT_PRUNE_GROUP = "COMPLIANCE_AUDIT_PRUNE";

        private JobKey jobKey = new JobKey(JOB_NAME, COMPLIANCE_AUDIT_PRUNE_GROUP);

        protected ComplianceAuditPrune(Scheduler scheduler, CvCoreContainer coreContainer) {
            super(scheduler, coreContainer);
        }

        @Override
        protected JobDetail createJobDetail() {
            // pruneType is the COMPLIANCE_AUDIT value, with the same job class and jobType as the
            // other prune jobs.
            JobDetail job = newJob(IndexServerInfoSync.class).withIdentity(jobKey)
                    .usingJobData("jobId", JOB_NAME)
                    .usingJobData("jobType", "prune_job")
                    .usingJobData("pruneType", IndexServerInfoSync.PruneType.COMPLIANCE_AUDIT.getValue())
                    .build();
            return job;
        }

        @Override
        protected JobKey getJobKey() {
            return jobKey;
        }

        @Override
        protected Trigger getTrigger() {
            // Daily trigger, starting immediately
            Trigger trigger = newTrigger()
                    .withIdentity(JOB_NAME, COMPLIANCE_AUDIT_PRUNE_GROUP)
                    .startNow()
                    .withSchedule(dailyAtHourAndMinute(0, 0))
                    .build();

            return trigger;
        }

        @Override
        protected boolean validate() {
            if (CommonUtils.isSolrCloudSetup()) {
                log.info(JOB_NAME + " schedule not supported for solr cloud mode");
                return false;
            }
            return true;
        }

    }

    /**
     * Each public method builds a new inner instance over the shared scheduler and coreContainer;
     * the fixed job key, not the instance, decides whether an existing job is reused.
     */
    public void scheduleComplianceAuditPrune() {
        ComplianceAuditPrune complianceScheduler = new ComplianceAuditPrune(scheduler, coreContainer);
        complianceScheduler.schedule();
    }

    public void scheduleIndexServerMetrics() {
        IndexServerMetricsScheduler metricsScheduler = new IndexServerMetricsScheduler(scheduler, coreContainer);
        metricsScheduler.schedule();
    }

    public void scheduleIndexServerMetricsPrune() {
        IndexServerMetricsPruneScheduler pruneScheduler = new IndexServerMetricsPruneScheduler(scheduler, coreContainer);
        pruneScheduler.schedule();
    }

    public void scheduleIndexServerStats() {
        IndexServerStatsScheduler statsScheduler = new IndexServerStatsScheduler(scheduler, coreContainer);
        statsScheduler.schedule();
    }

    public void scheduleIndexServerStatsPrune() {
        IndexServerStatsPruneScheduler pruneScheduler = new IndexServerStatsPruneScheduler(scheduler, coreContainer);
        pruneScheduler.schedule();
    }

    /**
     * Declares Exception, but schedule catches everything inside its try block, so scheduling
     * errors show up only in the log.
     */
    public void scheduleWebAnalyticsPrunning() throws Exception {
        WebAnalyticsScheduler webAnalyticsScheduler = new WebAnalyticsScheduler(scheduler, coreContainer);
        webAnalyticsScheduler.schedule();
    }

    /**
     * Each call is independent: a skipped or failed job returns null inside schedule and does not
     * stop the later calls in this sequence.
     */
    public void startAllSystemSchedules() throws Exception {
        scheduleWebAnalyticsPrunning();
        scheduleIndexServerStats();
        scheduleIndexServerMetrics();
        scheduleIndexServerMetricsPrune();
        scheduleIndexServerStatsPrune();
        scheduleComplianceAuditPrune();
    }


}
