package com.telnerex.app.update;

import com.telnerex.common.util.StackTraceUtil;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.solr.core.CloseHook;
import org.apache.solr.core.SolrCore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces a host name with its resolved IP address, dots turned into underscores, and returns the
 * name unchanged on any failure or timeout.
 */
public class CvMachineIdentifierModifier implements CvKeyModifier
{
	private static final Logger log = LoggerFactory.getLogger(CvMachineIdentifierModifier.class);

	/**
	 * Time Limit for resolution. If this is breached,
	 * the resolution task is cancelled and the supplied value is used as is.
	 */
	private static long timeLimitForResolution = Long.parseLong(System.getProperty(
			"solr.nameResolutionTimeLimitInMillis", "2000"));

	private ExecutorService timeBoundTaskExecutor;

	public CvMachineIdentifierModifier(SolrCore core)
	{
		// Daemon threads do not keep the JVM running, and the core name in the thread name
		// identifies them in thread dumps.
		ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat(
				"MachineIdentifier-" + core.getName() + "-thread-%d").setDaemon(true).build();
		// A cached pool starts threads as needed and reuses idle ones, so concurrent lookups do
		// not queue behind a slow one.
		timeBoundTaskExecutor = Executors.newCachedThreadPool(namedThreadFactory);
		// Stop the resolver threads when the core is closed
		core.addCloseHook(new CloseHook()
		{

			@Override
			public void preClose(SolrCore core)
			{
				// Stops resolver threads before the core closes.
				shutDownNowAndTerminateExecutor();
			}

			@Override
			public void postClose(SolrCore core)
			{
			}
		});
	}

	/**
	 * Executes the given task in another thread.
	 * However, if it is not able to finish within stipulated time
	 * the task will be cancelled
	 * @param callable the task to run
	 * @param timeLimit the maximum time to wait
	 * @param timeUnit the unit of timeLimit
	 * @return the result of the task
	 * @throws Exception
	 */
	public String executeTimeBoundTask(Callable<String> callable, long timeLimit,
			TimeUnit timeUnit) throws TimeoutException, Exception
	{
		Future<String> future = null;
		try
		{
			future = timeBoundTaskExecutor.submit(callable);
			// Waits at most timeLimit. With the default 2000 ms, a lookup that needs 3 s times out
			// and the caller keeps the name.
			return future.get(timeLimit, timeUnit);
		}
		catch (TimeoutException ex)
		{
			// Interrupt the thread that is resolving the host name
			future.cancel(true);
			log.error("Timeout while executing task");
			throw ex;
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.telnerex.app.update.CvKeyModifier#getModifiedValue(java.lang.String)
	 */
	@Override
	public String getModifiedValue(String value)
	{
		long start = 0;
		try
		{
			log.debug("About to resolve host: {}", value);
			start = System.currentTimeMillis();
			String ip =
					executeTimeBoundTask(
							() -> InetAddress.getByName(value).getHostAddress(),
							timeLimitForResolution, TimeUnit.MILLISECONDS);
			log.debug("Total time taken to resolve host {} to ip address {} : {} ms", value,
					ip, System.currentTimeMillis() - start);
			return ip.replaceAll("\\.", "_");

		}
		catch (UnknownHostException | SecurityException | TimeoutException e)
		{
			if (e instanceof UnknownHostException)
			{
				log.debug("Unknown host {}. Using the primary key as in the source document",
						value);
			}
			else if (e instanceof SecurityException)
			{
				log.error(
						"Security exception from security manager while resolving machine {}. Using the primary key as in the source document",
						value);
				log.error(StackTraceUtil.getBriefErrorDetail(e));
			}
			else
			{
				log.info("Host resolution of {} could not be completed in {} milliseconds",
						value, timeLimitForResolution);
			}

		}
		catch (Exception e)
		{
			log.debug(
					"Failure resolving {} to machine identifier. Using the primary key as in the source document",
					value);
			log.debug(StackTraceUtil.getBriefErrorDetail(e));
		}
		log.debug("Error resolving : {} . Returning supplied name as is. Time taken {}ms",
				value, System.currentTimeMillis() - start);
		// Every failure path ends here, so a key is always returned.
		return value;
	}

	/**
	 * Shut down the executor and wait until it is completely shut down
	 */
	private void shutDownNowAndTerminateExecutor()
	{
		// Returns early once terminated, so repeated calls do nothing.
		if (timeBoundTaskExecutor == null || timeBoundTaskExecutor.isTerminated())
		{
			return;
		}
		// shutdown refuses new tasks; shutdownNow then interrupts running lookups.
		timeBoundTaskExecutor.shutdown();
		timeBoundTaskExecutor.shutdownNow();
		boolean shutdown = false;
		boolean interrupted = false;
		while (!shutdown)
		{
			try
			{
				// Waits in 60-second rounds until every thread has ended; an interrupt is
				// noted, the wait repeats, and the flag is restored once the wait ends.
				shutdown = timeBoundTaskExecutor.awaitTermination(60, TimeUnit.SECONDS);
			}
			catch (InterruptedException ie)
			{
				interrupted = true;
			}
		}
		if (interrupted)
		{
			Thread.currentThread().interrupt();
		}
	}
}
