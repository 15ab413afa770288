/*
 * Robolectric tests for the tracking path: the activity startup through MainActivity, the
 * GPSLocationService scheduler, and the one-shot LocationSenderService POST to a loopback
 * MockWebServer. Each test begins with fine location granted, an API key stored and tracking on.
 * The main looper is advanced by hand, so Handler delays and broadcasts run only when a test idles
 * it.
 */
package ch.joins.workaround.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import ch.joins.workaround.service.GPSLocationService;
import ch.joins.workaround.service.LocationSenderService;
import ch.joins.workaround.support.LocationService;
import ch.joins.workaround.support.Preference;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Preference pref = Preference.getInstance(app);
    private final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final MockWebServer server = new MockWebServer();

    @Before
    public void trackingOnWithPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pref.putString("APIKey", "key-1");
        pref.putBoolean("TrackingEnabled", true);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * The clock moves one second before each fix is stamped, so every fix is newer than the
     * previous one. The final idle delivers the location callback and the broadcast it sends.
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(7);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the "service" key from the default shared preferences, not from Preference's own file;
     * returns "" when the key is unset.
     */
    private String serviceFlag() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString("service", "");
    }

    /**
     * Pops the next recorded service start and returns null once all have been read, which is how
     * the checks prove that nothing more started.
     */
    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void gpsFixReachesTheOpenScreenUntilTrackingIsOff() {
        // No TrackingInterval stored: the resume still starts LocationService, once.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(GPSLocationService.class.getName(), nextStarted());
        assertEquals(LocationService.class.getName(), nextStarted());
        assertEquals("service", serviceFlag());
        controller.pause().resume();
        assertNull(nextStarted());

        // Built directly, because a started intent is only recorded, not run.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        fix(47.5, 8.25);
        MainActivity activity = controller.get();
        double[] shown = {activity.latitude, activity.longitude, activity.accuracy};
        assertArrayEquals(new double[]{47.5, 8.25, 7}, shown, 1e-9);
        // A paused screen ignores fixes, and a fix sent after the service is destroyed never
        // arrives, so latitude stays 47.5 in both checks.
        controller.pause();
        fix(46.0, 7.0);
        assertEquals(47.5, activity.latitude, 1e-9);
        controller.resume();

        service.destroy();
        fix(46.0, 7.0);
        assertEquals(47.5, activity.latitude, 1e-9);

        // With tracking off, the next resume must stop LocationService and clear the flag to "".
        pref.putBoolean("TrackingEnabled", false);
        controller.pause().resume();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("", serviceFlag());
    }

    private ServiceController<GPSLocationService> startScheduler(String interval) {
        pref.putString("TrackingInterval", interval);
        return Robolectric.buildService(GPSLocationService.class).create().startCommand(0, 1);
    }

    @Test
    public void schedulerStartsSenderEveryIntervalInsideTheWindowOnly() {
        ServiceController<GPSLocationService> scheduler = startScheduler("2");
        // 119 s is one second short of the two-minute interval, so the sender starts only at the
        // next second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LocationSenderService.class.getName(), nextStarted());

        // A window two to three hours from now: the next start re-reads it and sends nothing.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The % 24 keeps hours valid: at hour 22 the window is 0:0 to 1:0.
        pref.putString("GPSStartTime", (hour + 2) % 24 + ":0");
        pref.putString("GPSStopTime", (hour + 3) % 24 + ":0");
        // The restart cancels the first chain; the new chain runs every two minutes, each time
        // outside the window.
        scheduler.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertNull(nextStarted());

        // An empty interval gives 0 ms, and tracking off is enough on its own; either makes a
        // start stop the service at once.
        pref.putString("TrackingInterval", "");
        assertTrue(shadowOf(scheduler.startCommand(0, 3).get()).isStoppedBySelf());
        pref.putBoolean("TrackingEnabled", false);
        assertTrue(shadowOf(startScheduler("2").get()).isStoppedBySelf());
    }

    private void send() {
        assertTrue(shadowOf(Robolectric.buildService(LocationSenderService.class).create().startCommand(0, 1).get()).isStoppedBySelf());
    }

    @Test
    public void senderPostsLastFixOnlyWithTrackingOnAndAFix() throws Exception {
        // One reply is queued for the single expected POST; the server binds to loopback on a free
        // port.
        server.enqueue(new MockResponse().setBody("ok"));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        pref.putString("TrackingURL", server.url("/track").toString());
        pref.putString("TruckID", "truck-7");
        send(); // no fix yet
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));

        // The shadow LocationManager keeps this fix as the GPS last known location, which the
        // sender reads.
        fix(47.5, 8.25);
        send();
        String body = server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8();
        // The fields arrive form-encoded; accuracy 7 appears as 7.0 because a float becomes the
        // string.
        for (String field : new String[]{"apikey=key-1", "truckid=truck-7", "latitude=47.5", "longitude=8.25", "accuracy=7.0"}) {
            assertTrue(body, body.contains(field));
        }

        pref.putBoolean("TrackingEnabled", false);
        send();
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }
}
