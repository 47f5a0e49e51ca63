/*
 * Checks PointQueue on the Robolectric application: a point older than the add call's last
 * argument is never counted, trim keeps only the newest rows, batch hands back the oldest points
 * first as JSON objects with their ids, and remove deletes rows by those ids.
 */
package com.welvavio.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BatchResult;

@RunWith(RobolectricTestRunner.class)
public class PointQueueTest {
    private final PointQueue queue = new PointQueue(RuntimeEnvironment.getApplication());
    private final long now = System.currentTimeMillis() / 1000;

    /**
     * Only latitude and timestamp vary; optional fields are null, mock is false, and the last
     * argument of 3600 keeps every recent point used here.
     */
    private void add(double lat, long ts) {
        queue.add(lat, 0, null, ts, null, null, false, -1, 3600);
    }

    @Test
    public void trimByAgeAndRows() throws Exception {
        queue.add(1, 0, null, now - 100, null, null, false, -1, 50);
        assertEquals(0, queue.count());
        add(1, now - 2);
        add(2, now);
        add(3, now - 1);
        assertEquals(3, queue.count());
        // Keeping two rows drops the oldest point, lat 1 at now - 2; batch(-1) lists the rest by
        // timestamp, so lat 3 (now - 1) comes before lat 2 (now).
        queue.trim(2, 3600);
        JSONArray kept = queue.batch(-1).points;
        assertEquals(2, kept.length());
        assertEquals(3, kept.getJSONObject(0).getDouble("lat"), 0);
        assertEquals(2, kept.getJSONObject(1).getDouble("lat"), 0);
        queue.trim(0, 3600);
        assertEquals(0, queue.count());
    }

    @Test
    public void batchOrderLimitAndOptionalFields() throws Exception {
        queue.add(1, 2, 3f, now, 4f, 5f, true, -1, 3600);
        add(6, now - 10);
        add(8, now - 5);
        // Order follows timestamp, not insertion: lat 1 was added first but is newest, so the two
        // oldest are lats 6 and 8.
        BatchResult two = queue.batch(2);
        assertEquals(2, two.ids.size());
        assertEquals(6, two.points.getJSONObject(0).getDouble("lat"), 0);
        assertEquals(8, two.points.getJSONObject(1).getDouble("lat"), 0);
        JSONObject bare = two.points.getJSONObject(0);
        assertFalse(bare.has("acc") || bare.has("speed") || bare.has("heading") || bare.has("mock"));
        JSONObject full = queue.batch(3).points.getJSONObject(2);
        assertEquals("{\"lat\":1,\"lng\":2,\"acc\":3,\"ts\":" + now + ",\"speed\":4,\"heading\":5,\"mock\":true}", full.toString());
    }

    @Test
    public void removeByIds() throws Exception {
        add(1, now - 2);
        add(2, now - 1);
        add(3, now);
        queue.remove(queue.batch(2).ids);
        queue.remove(Collections.emptyList());
        BatchResult left = queue.batch(-1);
        assertEquals(1, left.ids.size());
        assertEquals(3, left.points.getJSONObject(0).getDouble("lat"), 0);
        assertTrue(left.ids.get(0) > 2);
    }
}
