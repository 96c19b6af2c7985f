/*
 * Checks that a NAS data source survives a trip through DataSourceSolrQuery serialization. One
 * test builds it from a create-request map with NASDataSourceFactory, serializes it to text and
 * reads it back, then compares identity, schedule, typed property getters and the push counter. It
 * then feeds toMap() back through the factory as a modify. The other test reads a hand-written
 * JSON start time that carries a PM marker and checks the hour.
 */
package com.telnerex.app.business.collection.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnerex.app.business.crawl.nocrawl.nas.NASDataSource;
import com.telnerex.app.business.crawl.nocrawl.nas.NASDataSourceFactory;
import com.telnerex.app.business.datasource.DataSourceSolrQuery;
import com.telnerex.app.business.schedular.Schedule;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DataSourceTest {

    /**
     * What a create request gives, stored as datasourceConfig JSON and read back, keeps its id,
     * names, schedule and typed properties (numbers come back as Double, long ids exact), and its
     * toMap() feeds a modify again.
     */
    @Test
    public void jsonRoundTripKeepsIdentityAndTypedProperties() throws Exception {
        // The request mixes value types so the typed getters can be checked after the trip: id is
        // text, threads an Integer, recursive the string "true", and paths a list.
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("type", "nas");
        request.put("id", "42");
        request.put("name", "Share one");
        request.put("threads", 4);
        request.put("recursive", "true");
        request.put("paths", Arrays.asList("a", "b"));
        // The "core1" argument comes back both from getCollection and as the "corename" entry of
        // toMap.
        DataSource ds = new NASDataSourceFactory(null).create(request, "core1");
        // This value is larger than 2^53 (9007199254740992), above which a double can no longer
        // hold every long exactly, so the getLong check only passes if the value does not pass
        // through a Double.
        ds.setProperty("since_id", 1234567890123456789L);
        // The counter becomes 1 here; the checks below expect 1 after unserializing and still 1
        // after properties from a modify request replace the old ones.
        ds.incrSeaPushCounter();
        Schedule schedule = new Schedule();
        schedule.setRepeatUnit(Schedule.JobRepeatUnits.HOURLY);
        ds.setSchedule(schedule);

        // unSerialize is given the concrete class NASDataSource to build, and its result is cast
        // back to DataSource.
        DataSource back = (DataSource) DataSourceSolrQuery.unSerialize(NASDataSource.class, DataSourceSolrQuery.serialize(ds));

        assertEquals(Long.valueOf(42), back.getId());
        assertEquals("42", back.getDataSourceId().toString());
        assertEquals(ds, back);
        assertEquals("Share one", back.getDisplayName());
        assertEquals("nas", back.getType());
        assertEquals("nas", back.getCrawlerType());
        assertEquals("core1", back.getCollection());
        assertEquals(Schedule.JobRepeatUnits.HOURLY, back.getSchedule().getRepeatUnit());
        // The Integer 4 comes back as Double 4.0, yet getInt gives 4 and getString gives "4", not
        // "4.0".
        assertTrue(back.getProperty("threads") instanceof Double);
        assertEquals(4, back.getInt("threads"));
        assertEquals("4", back.getString("threads"));
        assertTrue(back.getBoolean("recursive", false));
        assertEquals(1234567890123456789L, back.getLong("since_id", 0));
        // A list property read as a string gives its JSON array text.
        assertEquals("[\"a\",\"b\"]", back.getString("paths"));
        assertEquals(1, back.getSeaPushCounter());

        Map<String, Object> map = back.toMap();
        assertEquals("42", map.get("id"));
        assertEquals("Share one", map.get("name"));
        assertEquals("nas", map.get("type"));
        assertEquals("core1", map.get("corename"));
        // Only the name changes; rebuilding through the factory and handing the result to
        // setProperties acts as a modify, which must keep the push counter.
        map.put("name", "Share two");
        back.setProperties(new NASDataSourceFactory(null).create(map, "core1").getProperties());
        assertEquals("Share two", back.getDisplayName());
        assertEquals(1, back.getSeaPushCounter());
    }

    /**
     * A schedule start time stored in the "Jan 5, 2021, 3:15:00 PM" form is read back in the
     * afternoon: the AM/PM marker counts.
     */
    @Test
    public void storedAfternoonDateKeepsItsHour() {
        // The start time uses a 12-hour clock, so 3:15 PM has to come back as hour 15; a parse
        // that dropped the marker would give 3.
        String json = "{\"type\":\"nas\",\"schedule\":{\"startTime\":\"Jan 5, 2021, 3:15:00 PM\"}}";
        DataSource back = (DataSource) DataSourceSolrQuery.unSerialize(NASDataSource.class, json);

        // The hour is read from a Calendar in the default time zone.
        Calendar start = Calendar.getInstance();
        start.setTime(back.getSchedule().getStartTime());
        assertEquals(15, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, start.get(Calendar.MINUTE));
    }
}
