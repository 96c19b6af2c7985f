/*
 * Unit tests for the scheduling code. One test turns SCHEDULE request maps into Quartz cron
 * strings through Schedule.validate, Schedule.getSchedule and DefaultSchedular.toCronExpression.
 * The other drives StatusTriggerListener callbacks directly and checks the running flag it keeps
 * per trigger name.
 */
package com.telnerex.app.business.schedular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.quartz.CronExpression;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class DefaultSchedularTest {

    /**
     * Builds the request map from alternating key/value arguments, so an odd count throws
     * ArrayIndexOutOfBoundsException on the last key. It asserts that validation reports no
     * errors, converts the parsed Schedule, and asserts that Quartz accepts the cron, so each
     * expectation below also proves the string is a valid expression.
     */
    private static String cron(String... params) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        assertTrue(map.toString(), Schedule.validate(map).isEmpty());
        String cron = DefaultSchedular.toCronExpression(Schedule.getSchedule(map));
        assertTrue(cron, CronExpression.isValidExpression(cron));
        return cron;
    }

    /** Each repeat unit of a SCHEDULE request becomes the Quartz cron of its trigger. */
    @Test
    public void repeatUnitsBecomeCronExpressions() {
        assertEquals("0 0/15 * * * ?", cron("repeat_unit", "Minute", "minute", "15"));
        // The unit is matched without regard to case ("minute" as well as "Minute"), and a minute
        // of 0 for this unit yields every-minute "*" rather than "0/0".
        assertEquals("0 * * * * ?", cron("repeat_unit", "minute", "minute", "0"));
        assertEquals("0 5 * * * ?", cron("repeat_unit", "Hourly", "minute", "5"));
        assertEquals("0 30 2 * * ?", cron("repeat_unit", "Daily", "minute", "30", "hour", "2"));
        // Day names map to Quartz day-of-week numbers counting Sunday as 1, so MONDAY gives 2 and
        // saturday gives 7; day-of-month becomes "?" because Quartz does not allow both fields
        // set.
        assertEquals("0 30 2 ? * 2", cron("repeat_unit", "Weekly", "minute", "30", "hour", "2", "day", "MONDAY"));
        assertEquals("0 0 23 ? * 7", cron("repeat_unit", "Weekly", "minute", "0", "hour", "23", "day", "saturday"));
        try {
            // A bare Schedule has no repeat unit, so the conversion must throw
            // IllegalArgumentException; reaching the next line fails the test.
            DefaultSchedular.toCronExpression(new Schedule());
            throw new AssertionError("a schedule without a unit has no cron");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** A misfire while the trigger's earlier firing still runs leaves it running until that firing completes. */
    @Test
    public void misfireDoesNotEndARunningTrigger() {
        StatusTriggerListener listener = new StatusTriggerListener();
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity("ds1").build();
        // The job context is passed as null, so only the trigger identity "ds1" links the fired,
        // misfired and complete callbacks.
        listener.triggerFired(trigger, null);
        listener.triggerMisfired(trigger);
        assertTrue(listener.isRunning("ds1"));
        listener.triggerComplete(trigger, null, Trigger.CompletedExecutionInstruction.NOOP);
        assertFalse(listener.isRunning("ds1"));
    }
}
