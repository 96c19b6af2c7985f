/*
 * Reads and changes the schedule attached to a data source, driven by request parameter maps.
 * getSchedule looks the data source up by "dsId" alone and returns its schedule. update needs both
 * "corename" and "dsId" and checks the map with Schedule.validate. It then asks the scheduler to
 * stop the data source, copies the parameters into its schedule through the static fill,
 * reschedules it only if the schedule is active, and saves it through the collection manager. The
 * looked-up data source is kept in a field that both methods overwrite, and each response carries
 * at most the first error collected.
 */
package com.telnerex.app.business.api;

import com.telnerex.app.bean.DataSourceSchedulerResp;
import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.business.interfaces.CollectionManager;
import com.telnerex.app.business.schedular.AdminScheduler;
import com.telnerex.app.business.schedular.Schedule;
import com.telnerex.app.business.schedular.Schedule.DisplayDay;
import com.telnerex.app.business.schedular.Schedule.JobRepeatUnits;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.util.CvSolrCommonUtils;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.util.StringUtils;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceSchedulerManager 
{
    // system logger
    private static transient Logger log = LoggerFactory.getLogger(DataSourceSchedulerManager.class);

	/**
	 * Timing fields change only when "repeat_unit" is present: then the minute is always set, the
	 * hour only for units other than MINUTE and HOURLY, and the day only for WEEKLY with a "day"
	 * key. The data source id and the active flag are applied whether or not a repeat unit was
	 * given.
	 */
	protected static void fill(Schedule sch, Map<String, Object> params)
	{
		// if "repeat_unit" exists
		if (params.containsKey("repeat_unit")) 
		{
			// get repeat_unit from param
			JobRepeatUnits unit = JobRepeatUnits.get((String) params.get("repeat_unit"));
			
			// set repeat_unit
			sch.setRepeatUnit(unit);
			
			int minute = Schedule.getMinutes(params.get("minute"));
	        sch.setMinute(minute);
	        
	        // minute and hourly schedules only use the minute
	        if(!JobRepeatUnits.MINUTE.equals(unit) && !JobRepeatUnits.HOURLY.equals(unit))
	        {
	            int hrs = Schedule.getHours(params.get("hour"));
	            sch.setHour(hrs);
	            
	            if (JobRepeatUnits.WEEKLY.equals(unit)) 
	            {
	                if (params.containsKey("day")) sch.setDay(DisplayDay.get((String) params.get("day")));
	            }
	        }
		}
		
        // The id is parsed only when its string form matches Schedule.INT_STRING, so a value that
        // does not match leaves the current id in place.
        if (params.get("dsId") != null && Schedule.INT_STRING.matcher(params.get("dsId").toString()).matches())
        {
            int dsId = Integer.parseInt(params.get("dsId").toString());
            sch.setDsId(dsId);
        }
        
        if(params.containsKey("active"))
        {
        	// Disabling stamps the end time with the current time and enabling clears it, so the
        	// end time records when the schedule was last turned off.
        	boolean active = StringUtils.getBoolean(params.get("active"));
        	// if disabling scheduler
        	if (!active) sch.setEndTime(new Date());
        	else sch.setEndTime(null);
        	sch.setActive(active);
        }
	}
	
	/**
	 * Data source found by the latest getSchedule or update call on this instance.
	 */
	private DataSource ds = null;
	private AdminScheduler adminScheduler;
    private CollectionManager cm;
    /**
     * Passed as the collection argument to adminScheduler.stop in update.
     */
    private String collection;
    
    @Inject
    public DataSourceSchedulerManager(CollectionManager cm, AdminScheduler scheduleHelper) {
        this.cm = cm;
        adminScheduler = scheduleHelper;
    }
    
    
    /**
     * A data source with no schedule gets a new Schedule, whose fields then come only from the
     * map.
     */
    private void fill(DataSource ds, Map<String, Object> inputCollection)
    {
    	// if data source schedule does not exists then new schedule
    	if(ds.getSchedule() == null) ds.setSchedule(new Schedule());
    	
    	// fill schedule information
    	fill(ds.getSchedule(), inputCollection);
    }


    public DataSourceSchedulerResp getSchedule(Map<String, Object> inputCollection) {

        DataSourceSchedulerResp resp = new DataSourceSchedulerResp();
		String msg = "";
		List<ErrorObj> errorObj = new ArrayList<ErrorObj>();

		// Error code 4 means empty input and 47 means "dsId" is missing or matches no data source;
		// on success the returned schedule may still be null. There is no try block here, so a
		// "dsId" that is not a String fails its cast and propagates out of the method.
		if (inputCollection == null || inputCollection.isEmpty()) {
			msg = "Input collection is null or empty";
			log.warn(msg);
			errorObj.add(new ErrorObj(4, msg));
			
        } else if (!inputCollection.containsKey("dsId") || ((ds = this.cm.getDataSource((String) inputCollection.get("dsId"))) == null) ){
			msg = "Couldnt fetch datasource from the input collection.";
			log.warn(msg);
			errorObj.add(new ErrorObj(47, msg));
        } 
        else {
    		log.debug("Retrieved datasource for id "+inputCollection.get("dsId"));
            resp.setSchedule(ds.getSchedule());
        }
        
    	// Only the first collected error reaches the response.
    	if (!errorObj.isEmpty() && errorObj.size() > 0) resp.setErrorObj(errorObj.get(0));
        
        return resp;
    }

    /**
     * The data source is stopped before its schedule changes and restarted only when the new
     * schedule is active, so deactivating leaves it stopped. The save runs in both cases, so the
     * end time set by fill is stored too.
     */
    public DataSourceSchedulerResp update(Map<String, Object> inputCollection) {

        DataSourceSchedulerResp resp = new DataSourceSchedulerResp();
		String msg = "";
		List<ErrorObj> errorObj = new ArrayList<ErrorObj>();
		
        try {
            // Empty input returns at once with code 4, bypassing the error handling at the end.
            if (inputCollection == null || inputCollection.isEmpty()) {
    			msg = "Input collection is null or empty";
    			log.warn(msg);
    			resp.setErrorObj(new ErrorObj(4, msg));
    			return resp;
    			
            } 
            
            String coreName = (String) inputCollection.get("corename");
            // The core name is checked before "dsId": a blank name gives code 3, and a missing
            // "dsId" or no data source in that core gives code 47.
            if (CvSolrCommonUtils.StringNullOrWhiteSpace(coreName))
    		{
    			msg = "Input request core name is empty";
    			log.warn(msg);
    			errorObj.add(new ErrorObj(3, msg));
    			
    		} else if (!inputCollection.containsKey("dsId") || (ds = cm.getDataSource(coreName, (String) inputCollection.get("dsId"))) == null){
    			msg = "Couldnt fetch datasource from the input collection.";
    			log.warn(msg);
    			errorObj.add(new ErrorObj(47, msg));
            } else {
            
                // Any validation error blocks every change, leaving the data source and scheduler
                // untouched.
                errorObj.addAll(Schedule.validate(inputCollection));
                if (errorObj.isEmpty()) 
                {
                    // stop this datasource if already scheduled 
                	this.adminScheduler.stop(this.collection, ds);

                	// modify schedule
                	fill(ds, inputCollection);
                	
                	if(ds.getSchedule().isActive())
                	{
                		log.info("Datasource " + ds.getId() + " have active enabled. will continue scheduling");
                		// schedule datasource
                		this.adminScheduler.schedule(coreName, ds, ds.getSchedule());
                	}
                	
            		// update DS again
        			this.cm.updateDataSource(coreName, ds);
        			
                	msg = "Updated successfully for the datasource id " + ds.getId();
                    log.info(msg);
                    resp.setSchedule(ds.getSchedule());
                    resp.setMessage(msg);
                    
                } else {
                    log.warn("Error occured while processing scheduler request..");
                }
            }
		} catch (Exception e) {
			// An exception from stop, schedule or the save becomes code 1 in the response; steps
			// completed before it stay in effect.
			errorObj.add(new ErrorObj(1, StackTraceUtil.getErrorMessage(e)));
			log.warn(StackTraceUtil.getBriefErrorDetail(e, 10));
			
		}
        
    	if (!errorObj.isEmpty() && errorObj.size() > 0) resp.setErrorObj(errorObj.get(0));
        
        return resp;
    }
}
