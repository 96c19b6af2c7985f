/*
 * Quartz job factory that creates each job instance through CvGuiceServletConfig.getInstance,
 * using the job class from the fired trigger's JobDetail. Both branches make the same call, and
 * SolrJob passes its class literal.
 */
package com.telnerex.app.business.schedular;

import com.telnerex.solr.servlet.CvGuiceServletConfig;

import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.spi.JobFactory;
import org.quartz.spi.TriggerFiredBundle;

public class SolrQuartzJobFactory
		implements JobFactory
{

	@Override
	public Job newJob(TriggerFiredBundle triggerFiredBundle, Scheduler scheduler)
			throws SchedulerException
	{
		Job result = null;
		Class<? extends Job> clazz = triggerFiredBundle.getJobDetail().getJobClass();
		try
		{
			if (clazz.equals(SolrJob.class)){
				result = CvGuiceServletConfig.getInstance(SolrJob.class);
			}
			else
			result = CvGuiceServletConfig.getInstance(clazz);
		}
		catch (Exception e)
		{
			// Any creation failure reaches Quartz as a SchedulerException that wraps the cause.
			throw new SchedulerException(e);
		}
		return result;
	}
}
