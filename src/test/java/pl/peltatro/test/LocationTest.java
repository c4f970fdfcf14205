/*
 * Tests location handling shared between MainActivity's NativeLocation and NativeBoundary bridges
 * and LocationService: the permission gate before the service starts, the page's geolocation
 * prompts, track recording per user, the choice between GPS and network fixes, and the boundary
 * alarm. Fixes are fed by calling onLocationChanged on a service built with Robolectric, with
 * times set relative to the current clock so that the service's age checks decide.
 */
package pl.peltatro.test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.peltatro.test.TestApp.*;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Vibrator;
import android.webkit.WebChromeClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    static final String TRACK = "cccccccc-0000-0000-0000-000000000003";
    /**
     * One polygon with one ring, in the [polygon][ring][point][lon, lat] layout that BoundaryMath
     * reads. It is a square spanning longitude 19.99 to 20.01 and latitude 51.99 to 52.01, left
     * unclosed because both inRing and distance wrap back to the first point.
     */
    static final String SQUARE = "[[[[19.99,51.99],[20.01,51.99],[20.01,52.01],[19.99,52.01]]]]";

    @Test public void gpsStartsOnceLocationIsAllowed() {
        MainActivity activity = start(true);
        ((MainActivity.LocationApi) bridge(activity, "NativeLocation")).start(); idle();
        // Request 100 asks for location, and no service starts until that permission is granted.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app()).getNextStartedService());
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertEquals(LocationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Once location is granted the service starts, followed by a further permission request
        // with code 101.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test public void pageGeolocationFollowsTheSystemPermission() {
        MainActivity activity = start(true);
        WebChromeClient chrome = shadowOf(activity.web).getWebChromeClient();
        java.util.List<String> answers = new java.util.ArrayList<>();
        // Another origin is refused at once, while the app's own origin is held until the system
        // permission result comes in.
        chrome.onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> answers.add(origin + " " + allow));
        chrome.onGeolocationPermissionsShowPrompt(ORIGIN, (origin, allow, retain) -> answers.add(origin + " " + allow)); idle();
        assertEquals(java.util.List.of("https://example.com false"), answers);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertEquals(ORIGIN + " true", answers.get(1));
    }

    @Test public void refusedLocationIsReported() {
        MainActivity activity = start(true);
        ((MainActivity.LocationApi) bridge(activity, "NativeLocation")).start(); idle();
        java.util.List<Boolean> answers = new java.util.ArrayList<>();
        shadowOf(activity.web).getWebChromeClient().onGeolocationPermissionsShowPrompt(ORIGIN, (origin, allow, retain) -> answers.add(allow));
        // With the permission refused, the page gets an error event, no service starts, and the
        // held prompt is answered false.
        activity.onRequestPermissionsResult(100, new String[0], new int[0]); idle();
        assertTrue(script(activity).contains("native-location-error"));
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(java.util.List.of(false), answers);
    }

    @Test public void recordsTheTrackOfItsOwner() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = start(true);
        MainActivity.LocationApi api = bridge(activity, "NativeLocation");
        long now = System.currentTimeMillis();
        // started_at is set a minute back, so any fix older than that comes from before the track
        // began.
        api.startTrack(new JSONObject().put("id", TRACK).put("user_id", USER).put("started_at", java.time.Instant.ofEpochMilli(now - 60_000).toString()).toString()); idle();
        LocationService service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1).get();
        service.onLocationChanged(fix("gps", 20, 52, 10, now - 20_000));
        service.onLocationChanged(fix("gps", 20.001, 52, 10, now - 15_000));
        // Of the five fixes, which include one with accuracy 150 and one from 90 s ago (before
        // started_at), the track keeps two, with the newest last.
        service.onLocationChanged(fix("gps", 20.002, 52, 150, now - 5_000));
        service.onLocationChanged(fix("gps", 20.003, 52, 10, now - 90_000));
        service.onLocationChanged(fix("gps", 20.004, 52, 10, now));
        JSONObject track = new JSONObject(api.trackSnapshot(TRACK, USER));
        assertEquals(2, track.getJSONArray("points").length());
        assertEquals(20.004, track.getJSONArray("points").getJSONArray(1).getDouble(0), 0);
        // Another user gets "null" for the track and cannot end it. Only the owner's endTrack
        // clears recording, stamps ended_at and lets the service stop itself.
        assertEquals("null", api.trackSnapshot(TRACK, OTHER));
        api.endTrack(TRACK, OTHER); idle();
        assertTrue(LocationService.readTrack(app(), TRACK).getBoolean("recording"));
        api.endTrack(TRACK, USER); idle();
        assertFalse(LocationService.readTrack(app(), TRACK).getBoolean("recording"));
        assertTrue(LocationService.readTrack(app(), TRACK).has("ended_at"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void networkFixWaitsWhileGpsIsGood() {
        long now = System.currentTimeMillis();
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        // Traced through skipNetwork: the GPS fix is 1 s old with accuracy 8. A network fix of 40
        // is skipped because 8 <= 40, while one of 5 is used because 8 > 5, so lastFixAccuracy
        // changes only then.
        service.onLocationChanged(fix("gps", 20, 52, 8, now - 1_000));
        service.onLocationChanged(fix("network", 20, 52, 40, now));
        assertEquals(8, LocationService.lastFixAccuracy, 0);
        service.onLocationChanged(fix("network", 20, 52, 5, now));
        assertEquals(5, LocationService.lastFixAccuracy, 0);
    }

    @Test public void boundaryAlarmsWhenLeavingTheArea() throws Exception {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = start(true);
        MainActivity.BoundaryApi api = bridge(activity, "NativeBoundary");
        // A point with one coordinate is not a valid boundary, so configure returns its error text
        // instead of "ok".
        assertEquals("Nieprawidłowa granica alarmu", api.configure("{\"scope\":[[[[20]]]]}"));
        assertEquals("ok", api.configure(new JSONObject().put("enabled", true).put("threshold", 30).put("search_id", SEARCH).put("scope", new org.json.JSONArray(SQUARE)).toString())); idle();
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        long now = System.currentTimeMillis();
        // Point (20, 52) is inside the square, 0.01° of longitude from its east and west edges,
        // which is about 685 m at this latitude, so no alarm is raised.
        controller.get().onLocationChanged(fix("gps", 20, 52, 10, now - 2_000));
        assertNull(shadowOf(notifications).getNotification(202));
        // At 20.02 the point is 0.01° east of the square, about 685 m outside it, and notification
        // 202, the vibration and the page event all fire.
        controller.get().onLocationChanged(fix("gps", 20.02, 52, 10, now - 1_000));
        assertTrue(shadowOf(notifications).getNotification(202).extras.getString("android.text").startsWith("Jesteś poza"));
        assertTrue(shadowOf(app().getSystemService(Vibrator.class)).isVibrating());
        assertTrue(script(activity).contains("native-boundary-alert"));
        notifications.cancelAll();
        // A second fix outside, after the notification was cleared, raises no new one, so staying
        // outside does not repeat the alarm.
        controller.get().onLocationChanged(fix("gps", 20.02, 52, 10, now));
        assertNull(shadowOf(notifications).getNotification(202));
        // A STOP intent switches the stored boundary off as well as stopping the service.
        controller.withIntent(new Intent().setAction("STOP")).startCommand(0, 2);
        assertFalse(new JSONObject(LocationService.prefs(app()).getString("boundary", "")).getBoolean("enabled"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
