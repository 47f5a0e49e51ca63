/*
 * Checks TrackingService through Dart's calls on the hx/native channel, against a local server
 * from Dart.server that logs each request and answers a fixed status. A second PointQueue on the
 * same application reads the service's points, and TrackingService.Companion.lastState reports
 * what the service last did.
 */
package com.welvavio.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private final List<String> requests = new ArrayList<>();
    private Dart dart;
    private Application app;
    private PointQueue queue;
    private HttpServer server;

    @Before
    public void launch() {
        dart = new Dart(new Intent(Intent.ACTION_MAIN));
        app = dart.activity.getApplication();
        queue = new PointQueue(app);
        // Granted before any test starts tracking, so the location permission is in place when
        // trackStart runs.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private void start(int status, String batch) throws Exception {
        server = Dart.server(status, requests);
        // The batch argument goes into the JSON unquoted, as a number; the url points at the test
        // server's port.
        String cfg = "{\"url\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/\", \"token\": \"t0k3n\", \"batch\": " + batch + "}";
        assertEquals(Map.of("ok", true), dart.call("hx/native", "trackStart", Map.of("cfg", cfg)));
    }

    @Test
    public void startWithoutConfigStops() {
        // A START intent with nothing stored: the service stops itself and never posts a
        // foreground notification.
        ServiceController<TrackingService> service =
            Robolectric.buildService(TrackingService.class, new Intent("hx.track.START")).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void failedUploadKeepsPoints() throws Exception {
        // With a batch of 1, one fix leads to one upload; the 500 answer leaves the point queued
        // and no sent entry in the state.
        start(500, "1");
        dart.fix(4.7, -74.1, 5);
        assertEquals(1, requests.size());
        assertEquals(1, queue.count());
        assertFalse(TrackingService.Companion.lastState(app).has("sent"));
    }

    @Test
    public void uploadRemovesOnlySentIds() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        for (int i = 1; i <= 3; i++) {
            queue.add(i, 0, null, now - 10 + i, null, null, false, -1, 3600);
        }
        start(200, "2");
        assertNotNull(shadowOf(dart.service.get()).getLastForegroundNotification());
        // The flush posts one request holding the two oldest points; after the 200 answer only lat
        // 3 is left.
        dart.call("hx/native", "trackFlush", null);
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).contains("Authorization=[Bearer t0k3n]"));
        // The JSON body is taken from the first " {" in the logged request text.
        String body = requests.get(0).substring(requests.get(0).indexOf(" {") + 1);
        assertEquals(2, new JSONObject(body).getJSONArray("points").length());
        assertEquals(3, queue.batch(-1).points.getJSONObject(0).getDouble("lat"), 0);
        assertTrue(TrackingService.Companion.lastState(app).has("sent"));
    }

    @Test
    public void stopWithAndWithoutClear() throws Exception {
        start(500, "9");
        dart.fix(4.7, -74.1, 5);
        // With clear false the service ends, but the queued point and the stored trk value stay,
        // and the state records pause as the reason.
        dart.call("hx/native", "trackStop", Map.of("why", "pause", "clear", false));
        assertNull(dart.service);
        assertEquals(1, queue.count());
        assertNotNull(SecureStore.INSTANCE.get(app, "trk"));
        assertEquals("pause", TrackingService.Companion.lastState(app).getString("why"));
        start(500, "9");
        // Null arguments stop with clearing: the queue and trk are emptied and why reads stopped.
        dart.call("hx/native", "trackStop", null);
        assertEquals(0, queue.count());
        assertNull(SecureStore.INSTANCE.get(app, "trk"));
        assertEquals("stopped", TrackingService.Companion.lastState(app).getString("why"));
    }
}
