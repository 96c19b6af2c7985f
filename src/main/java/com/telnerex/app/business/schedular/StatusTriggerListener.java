/*
 * Quartz trigger listener that tracks which triggers are running. triggerFired adds the trigger's
 * key name, triggerComplete removes it, and isRunning or getRunning report the current set. Only
 * the key name is stored, not its group, so same-named triggers in different groups share one
 * entry.
 */
package com.telnerex.app.business.schedular;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.quartz.JobExecutionContext;
import org.quartz.Trigger;
import org.quartz.listeners.TriggerListenerSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusTriggerListener extends TriggerListenerSupport{

	private static transient Logger log =
			LoggerFactory.getLogger(StatusTriggerListener.class);
	/**
	 * Synchronized because Quartz may call the listener methods from several worker threads at
	 * once.
	 */
	Set<String> running = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public String getName()
	{
		return StatusTriggerListener.class.getName();
	}

	/**
	 * Returns the live set, not a copy; iterating it requires synchronizing on the returned set,
	 * as Collections.synchronizedSet requires.
	 */
	public Set<String> getRunning()
	{
		return running;
	}

	public boolean isRunning(String triggerName){
		return running.contains(triggerName);
	}
	@Override
	public void triggerComplete(
			Trigger trigger,
			JobExecutionContext jobExecutionContext,
			Trigger.CompletedExecutionInstruction instructionCode)
	{
		log.debug("Trigger completed for key {}", trigger.getKey().getName());
		// Removing a name that is absent does nothing, so a completion without a matching fire
		// leaves the set unchanged.
		running.remove(trigger.getKey().getName());
	}

	@Override
	public void triggerFired(Trigger trigger, JobExecutionContext jobExecutionContext)
	{
		log.debug("Trigger fired for key {}", trigger.getKey().getName());
		running.add(trigger.getKey().getName());
	}
	@Override
	public void triggerMisfired(Trigger trigger)
	{
		// A misfire does not end an earlier firing that is still running; triggerComplete removes
		// its name.
		log.warn("Trigger missfired:" + trigger.getKey().getName());
	}
}
