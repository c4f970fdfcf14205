/*
 * Exercises MessageService polling and downloads that need a session, against a server process
 * started once for the whole class. call() makes raw requests to log in and to post data, while
 * the app sees the session only through CookieManager. Tests wait with waitFor on the stored
 * messageWatch progress and on notifications.
 */
package pl.peltatro.test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.peltatro.test.TestApp.*;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Runs the jobs that talk to the server against stubs/AppServer.java on https://localhost. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    static Process server;

    @BeforeClass public static void startServer() throws Exception {
        // readLine blocks until the process prints its first line, which is taken as the sign that
        // it is up; stderr is merged in, so an error line also unblocks it.
        server = new ProcessBuilder("java", "stubs/AppServer.java").redirectErrorStream(true).start();
        // A server already answering on the port is used as it is.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterClass public static void stopServer() { server.destroy(); }

    /** Calls the server as `session` (null for none) and returns the session cookie it sets, or the body. */
    static String call(String method, String path, String session, String body) throws Exception {
        // A body is always written, so every call sends one and body must not be null.
        HttpURLConnection c = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        c.setRequestMethod(method); c.setDoOutput(true);
        if (session != null) c.setRequestProperty("Cookie", session);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        String cookie = c.getHeaderField("Set-Cookie");
        // A Set-Cookie reply yields just its name=value part, ready to send back as a Cookie
        // header; otherwise the body is returned. Logins therefore return the session, and other
        // calls return their JSON.
        return cookie != null ? cookie.split(";")[0] : new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static MessageService watch(String cookie) throws Exception {
        // Clearing cookies first keeps a session from an earlier test out of this one.
        CookieManager.getInstance().removeAllCookies(null);
        if (cookie != null) CookieManager.getInstance().setCookie(ORIGIN, cookie);
        grant(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = start(true);
        ((MainActivity.MessagesApi) bridge(activity, "NativeMessages")).watch(new JSONObject().put("search_id", SEARCH)
            .put("user_id", USER).put("expires_at", System.currentTimeMillis() + 600_000).toString()); idle();
        assertEquals(MessageService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        return Robolectric.buildService(MessageService.class).create().startCommand(0, 1).get();
    }

    /**
     * Gives the message id the watch has reached, or -1 while no watch is stored or the field is
     * missing.
     */
    static long after() { try { return new JSONObject(LocationService.prefs(app()).getString("messageWatch", "")).getLong("after"); } catch (Exception e) { return -1; } }

    @Test public void messagesFromOthersRaiseAnAlert() throws Exception {
        String mine = call("POST", "/api/login", null, USER), theirs = call("POST", "/api/login", null, OTHER);
        MessageService service = watch(mine);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        long own = new JSONObject(call("POST", "/api/searches/" + SEARCH + "/messages", mine, "jestem")).getLong("id");
        // The user's own message advances the watch but raises no notification 451.
        waitFor(() -> after() == own);
        assertNull(shadowOf(notifications).getNotification(451));
        long other = new JSONObject(call("POST", "/api/searches/" + SEARCH + "/messages", theirs, "znalazłem")).getLong("id");
        idleFor(2000);
        waitFor(() -> after() == other);
        waitFor(() -> shadowOf(notifications).getNotification(451) != null);
        // Tapping the notification opens the activity on this search.
        assertEquals(SEARCH, shadowOf(shadowOf(notifications).getNotification(451).contentIntent).getSavedIntent().getStringExtra("search"));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test public void pollingStopsWithoutASession() throws Exception {
        // Both a missing cookie and a session the server does not know end with the service
        // stopping itself.
        for (String cookie : new String[]{null, "mp_session=unknown"}) {
            MessageService service = watch(cookie);
            waitFor(() -> shadowOf(service).isStoppedBySelf());
        }
    }

    @Test public void serverDocumentIsDownloadedWithTheSession() throws Exception {
        String session = call("POST", "/api/login", null, USER);
        call("PUT", "/api/documents/a.pdf", session, "PDF");
        CookieManager.getInstance().removeAllCookies(null);
        MainActivity activity = start(true);
        // The same download is started twice, first without a session cookie and then with one.
        Runnable download = () -> shadowOf(activity.web).getDownloadListener().onDownloadStart(ORIGIN + "/api/documents/a.pdf", "", "attachment; filename=\"a.pdf\"", "application/pdf", 3);
        download.run();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nie udało się pobrać"));
        CookieManager.getInstance().setCookie(ORIGIN, session);
        download.run();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker's suggested title is taken from the filename in Content-Disposition.
        assertEquals("a.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        savePicked(activity, "a.pdf", 3);
    }
}
