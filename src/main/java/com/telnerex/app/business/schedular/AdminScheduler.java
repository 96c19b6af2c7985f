/*
 * Turns each data source's Schedule into a scheduler job keyed by the data source's job name key,
 * using the injected CollectionManager to list data sources and the DataCubeScheduler to run jobs.
 * The batch path stops and deletes any existing job under a key before rescheduling it, so a
 * repeat run replaces jobs instead of adding more. Scheduling writes the returned trigger key back
 * into the Schedule, and getStatus later reads that key.
 */
package com.telnerex.app.business.schedular;

import com.telnerex.app.business.api.JDBCDriverManager;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.business.interfaces.DataCubeScheduler;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrServerException;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public final class AdminScheduler {
	private static transient Logger log = LoggerFactory
			.getLogger(AdminScheduler.class);

	private CollectionManager cm;

	private DataCubeScheduler solrScheduler;

	@Inject
	public AdminScheduler(CollectionManager cm, DataCubeScheduler ws) {

		this.solrScheduler = ws;
		this.cm = cm;
	}

	public void deleteJob(String id) throws SchedulerException {
		solrScheduler.delete(id);
	}

	/**
	 * The result always has id, type (the trigger name) and running; when the trigger name is null
	 * the scheduler is never asked and running is false.
	 */
	public Map<String, Object> getStatus(Schedule cmd) throws SolrServerException,
			SchedulerException, ParseException {
		Map<String, Object> resp;

		String triggerName = cmd.getTriggerName();
		boolean running = false;
		if (triggerName != null) {
			Map<String, Object> jobStatus = solrScheduler.getStatus(triggerName);
			running = (Boolean) jobStatus.get("running");
		}

		if (running && triggerName != null) {
			resp = new HashMap<>();
			resp.put("id", cmd.getId());
			resp.put("type", cmd.getTriggerName());
			resp.put("running", running);
		} else {
			resp = new HashMap<>();
			resp.put("id", cmd.getId());
			resp.put("type", cmd.getTriggerName());
			resp.put("running", false);
		}

		return resp;
	}

	/**
	 * Passes a "newcore" flag of "true" and returns driver class names; in this class the result
	 * is only checked for emptiness and logged.
	 */
	List<String> loadJDBCDriver() {
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("newcore", "true");
		JDBCDriverManager jdbc = new JDBCDriverManager(null);
		return jdbc.retrieveJdbcDriver(map1);

	}

	public String schedule(String collection, DataSource dataSource, Schedule schedule) {
		log.info("Scheduling: " + dataSource.getJobNameKey() + " for  " + schedule.toString());
		// The key depends on the schedule, so it can differ from the no-argument key logged above;
		// a blank key logs an error and returns null without scheduling.
		String id = dataSource.getJobNameKey(schedule);
		if ("".equals(id.trim())) {
			log.error("Jobname is empty ");
			return null;
		}
		String triggerName = null;
		try {
			ScheduledJob response = solrScheduler.schedule(id, schedule);
			triggerName = response.getTriggerKey();
			// Storing the trigger key on the schedule is what lets getStatus look up this job
			// later.
			schedule.setTriggerName(triggerName);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return triggerName;
	}

	public void scheduleAllDataSources(String collection) throws SchedulerException {
		List<DataSource> dataSources = cm.getDataSources(collection);
		if (dataSources == null || dataSources.isEmpty()) {
			return;
		}
		List<String> list = loadJDBCDriver();
		if (list != null && list.size() > 0) {
			log.info("done loading jdbc drivers..");
		} else {
			log.info(
					"classes list from JDBCDriverManager is null or empty..");
		}
		log.info("Scheduling persistent Data Sources for collection: " + collection);
		for (DataSource dataSource : dataSources) {
			try {
				// A 500 ms pause before each data source, so ten sources take at least five
				// seconds; an interrupt is logged at debug level and the loop goes on.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				log.debug("srart schedular thread sleep interrupted..");
			}
			Schedule schedule = dataSource.getSchedule();
			if (schedule != null) {
				// Runs even for inactive schedules, so a deactivated schedule loses its old job
				// and is not rescheduled.
				stop(collection, dataSource, schedule); // stop the job if
														// already
														// running/scheduled
				if (schedule.isActive()) {
					schedule(collection, dataSource, schedule);
				}
			}
		}
		log.info("Done scheduling persistent Data Sources for collection: " + collection);
	}

	public void scheduleDataSource(String collection, DataSource dataSource)
			throws SchedulerException {
		Schedule schedule = dataSource.getSchedule();
		// The schedule is dereferenced without a null check; when inactive, only an error is
		// logged and any existing job keeps running.
		if (!schedule.isActive()) {
			// should we unschedule
			log.error("DataCubeScheduler is not active");
		} else {
			boolean isValid = schedule.doValidate();
			// An invalid schedule returns before stop, leaving the current job untouched.
			if (!isValid) {
				log.error(" Schedular doesnt have valid datas ");
				return;
			}
			stop(collection, dataSource, schedule); // should it check if the job is
											// running.
			schedule(collection, dataSource, schedule);
		}
	}

	public void startAllSchedules() throws SchedulerException {
		startAllSchedules(null);
	}

	public void startAllSchedules(String collection) throws SchedulerException {
		scheduleAllDataSources(collection);
	}

	public void stop(String collection, DataSource dataSource) throws SchedulerException {
		stop(collection, dataSource, dataSource.getSchedule());
	}

	public void stop(String collection, DataSource dataSource, Schedule schedule)
			throws SchedulerException {
		// Stops the job and then deletes it under the same key; the collection argument is not
		// used.
		String id = dataSource.getJobNameKey(schedule);
		stopJob(id);
		deleteJob(id);
	}

	public void stopAllDataSources() throws SchedulerException {
		List<DataSource> dataSources = cm.getDataSources(null);
		for (DataSource ds : dataSources) {
			stop(null, ds);
		}
	}

	public void stopAllDataSources(String collection) throws SchedulerException {
		List<DataSource> dataSources = cm.getDataSources(collection);
		log.info("Stopping all data sources for collection: " + collection);
		for (DataSource ds : dataSources) {
			// Only the data sources of the given collection are stopped, and stop ignores the
			// collection argument, so null is passed.
			stop(null, ds);
		}
		log.info("Completed Stopping all Data sources");
	}

	public void stopAndRemoveAllSchedules() {
		try {
			// Stops all jobs before deleting them, and wraps any failure in a RuntimeException.
			solrScheduler.stopAllJobs();
			solrScheduler.deleteAllJobs();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unlike the no-argument overload, this stops only this collection's data sources rather than
	 * clearing every job.
	 */
	public void stopAndRemoveAllSchedules(String collection) throws SchedulerException {
		stopAllDataSources(collection);
	}

	public void stopJob(String id) throws SchedulerException {
		solrScheduler.stop(id);
	}
}
