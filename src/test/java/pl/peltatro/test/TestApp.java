package pl.peltatro.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as its launcher does and reaches its bridges as the page does. */
final class TestApp {
    static final String ORIGIN = "https://localhost", SHELL = ORIGIN + "/__mp_shell__/1.0/index.html";
    static final String USER = "aaaaaaaa-0000-0000-0000-000000000001", SEARCH = "bbbbbbbb-0000-0000-0000-000000000002";
    static final String OTHER = "dddddddd-0000-0000-0000-000000000004";

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Starts MainActivity; with `connected`, a connection was recorded and the shell page is open. */
    static MainActivity start(boolean connected) {
        LocationService.instance = null; AlarmSignal.stop();
        LocationService.prefs(app()).edit().putBoolean("connected", connected).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (connected) shadowOf(activity.web).getWebViewClient().onPageStarted(activity.web, SHELL + "#home", null);
        return activity;
    }

    @SuppressWarnings("unchecked")
    static <T> T bridge(MainActivity activity, String name) { return (T) shadowOf(activity.web).getJavascriptInterface(name); }

    static void grant(String... permissions) { shadowOf(app()).grantPermissions(permissions); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Moves the main looper's clock by `ms` and runs what comes due. */
    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms)); }

    /**
     * Lets worker threads and the main looper run until `done` holds, moving the looper's clock as
     * it waits so that delayed posts come due, for at most five seconds.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100; i++) { if (done.getAsBoolean()) return; Thread.sleep(50); idleFor(50); }
        org.junit.Assert.fail("still waiting after five seconds");
    }

    /** Answers the save picker (request 300) with a file and waits until the export's `size` bytes are in it. */
    static void savePicked(MainActivity activity, String name, long size) throws InterruptedException {
        java.io.File target = new java.io.File(app().getFilesDir(), name);
        activity.onActivityResult(300, android.app.Activity.RESULT_OK, new android.content.Intent().setData(Uri.fromFile(target)));
        waitFor(() -> target.length() == size);
    }

    static String script(MainActivity activity) { return shadowOf(activity.web).getLastEvaluatedJavascript(); }

    static Location fix(String provider, double lon, double lat, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLongitude(lon); location.setLatitude(lat); location.setAccuracy(accuracy); location.setTime(time);
        return location;
    }

    static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
