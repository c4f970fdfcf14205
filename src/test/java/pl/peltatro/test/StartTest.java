/*
 * Tests how MainActivity starts and navigates: choosing and validating the server origin, booting
 * the bundled shell and refreshing an old one, which requests its WebViewClient answers locally,
 * the connection and diagnostics dialogs, deep links, and the private gateway login. State lives
 * in LocationService.prefs, so tests put a saved origin or shell version there before start and
 * read it back afterwards. Dialogs are driven through ShadowAlertDialog by clicking their buttons
 * and then calling idle().
 */
package pl.peltatro.test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.peltatro.test.TestApp.*;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startsConnecting() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        // With nothing saved, the activity loads the default origin's /app/ page at #home.
        assertEquals("https://localhost/app/#home", shadowOf(activity.web).getLastLoadedUrl());
    }

    @Test public void invalidSavedOriginFinishes() {
        LocationService.prefs(app()).edit().putString("origin", "https://localhost:8443").apply();
        // A saved origin with a port is refused, and the activity finishes instead of loading it.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test public void knownOriginsChooseTheStart() {
        // Keys of the form "shellVersion:<origin>" mark origins that have already booted a shell.
        java.util.Map<String, Object> known = new java.util.HashMap<>();
        // Traced from the asserts: with no known origins the flag picks the first or the second
        // default. With exactly one known origin, that origin wins, even over an empty saved one.
        // With two known origins the result goes back to the second default.
        assertEquals("https://a.pl", OriginSelection.select(null, "https://a.pl", "https://b.pl", false, known));
        assertEquals("https://b.pl", OriginSelection.select(null, "https://a.pl", "https://b.pl", true, known));
        known.put("shellVersion:https://c.pl", "1.0");
        assertEquals("https://c.pl", OriginSelection.select("", "https://a.pl", "https://b.pl", false, known));
        known.put("shellVersion:https://d.pl", "1.0");
        assertEquals("https://b.pl", OriginSelection.select(null, "https://a.pl", "https://b.pl", false, known));
    }

    @Test public void bootsTheBundledShell() throws Exception {
        MainActivity activity = start(true);
        // The boot page is loaded as data under a versioned __mp_boot__ base URL and calls
        // bootstrapReady; only that call moves on to the shell and records its version.
        assertEquals(ORIGIN + "/__mp_boot__/1.0/", shadowOf(activity.web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(activity.web).getLastLoadDataWithBaseURL().data.contains("NativeApp.bootstrapReady()"));
        MainActivity.AppApi api = bridge(activity, "NativeApp");
        api.bootstrapReady(); idle();
        assertEquals(SHELL + "#home", shadowOf(activity.web).getLastLoadedUrl());
        assertEquals("1.0", LocationService.prefs(app()).getString("shellVersion:" + ORIGIN, ""));
        WebViewClient client = shadowOf(activity.web).getWebViewClient();
        // A request for /g/ is answered locally with the app's HTML, marked no-store.
        WebResourceResponse page = client.shouldInterceptRequest(activity.web, request(ORIGIN + "/g/", "GET", true));
        assertEquals("text/html", page.getMimeType());
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("id=\"app\""));
        // Shell files are served locally, while /api calls and a shell path that climbs out with
        // ".." get null and are left for WebView to load.
        assertNotNull(client.shouldInterceptRequest(activity.web, request(SHELL.replace("index.html", "native-shell-refresh.js"), "GET", false)));
        assertNull(client.shouldInterceptRequest(activity.web, request(ORIGIN + "/api/me", "GET", false)));
        assertNull(client.shouldInterceptRequest(activity.web, request(ORIGIN + "/__mp_shell__/1.0/../shell-bootstrap.js", "GET", false)));
        // A script from another host is answered locally with an empty-typed text/plain response
        // instead of being fetched.
        assertEquals("text/plain", client.shouldInterceptRequest(activity.web, request("https://example.com/x.js", "GET", false)).getMimeType());
        // The same uldk.gugik.gov.pl request is either passed through or answered, depending on
        // request's third argument, and the service worker client answers it as well.
        assertNull(client.shouldInterceptRequest(activity.web, request("https://uldk.gugik.gov.pl/?x", "GET", false)));
        assertNotNull(client.shouldInterceptRequest(activity.web, request("https://uldk.gugik.gov.pl/?x", "GET", true)));
        assertNotNull(ShadowServiceWorkerController.client.shouldInterceptRequest(request("https://uldk.gugik.gov.pl/?x", "GET", false)));
    }

    @Test public void refreshesAnOldShellOnce() {
        LocationService.prefs(app()).edit().putString("shellVersion:" + ORIGIN, "0.9").apply();
        MainActivity activity = start(true);
        ((MainActivity.AppApi) bridge(activity, "NativeApp")).bootstrapReady(); idle();
        // bootstrapReady has already saved 1.0, so 0.9 is put back to make the next page finish
        // see an outdated shell.
        LocationService.prefs(app()).edit().putString("shellVersion:" + ORIGIN, "0.9").apply();
        shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, SHELL + "#home");
        assertTrue(script(activity).contains("native-shell-refresh.js"));
        ((MainActivity.AppApi) bridge(activity, "NativeApp")).shellReady(); idle();
        // shellReady records the current version, so a later page finish injects no refresh script
        // and the refresh runs only once.
        assertEquals("1.0", LocationService.prefs(app()).getString("shellVersion:" + ORIGIN, ""));
        shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, SHELL + "#x");
        assertFalse(script(activity).contains("native-shell-refresh.js"));
    }

    @Test public void previewCookieEndsConnecting() {
        MainActivity activity = start(false);
        // A preview cookie set after the page load counts as a successful connection:
        // onPageFinished saves connected and boots the shell.
        android.webkit.CookieManager.getInstance().setCookie(ORIGIN, "__Host-mp_preview=1");
        shadowOf(activity.web).getWebViewClient().onPageFinished(activity.web, ORIGIN + "/app/");
        assertTrue(LocationService.prefs(app()).getBoolean("connected", false));
        assertEquals(ORIGIN + "/__mp_boot__/1.0/", shadowOf(activity.web).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test public void connectionDialogTakesAddressesAndGuestLinks() {
        MainActivity activity = start(false);
        // A guest link keeps its #guest fragment and opens the shell on the link's origin, which
        // is then saved.
        String guest = "https://szukamy.pl/g/#guest/" + "ab".repeat(32);
        connect(activity, guest);
        assertEquals("https://szukamy.pl/__mp_shell__/1.0/index.html#guest/" + "ab".repeat(32), shadowOf(activity.web).getLastLoadedUrl());
        assertEquals("https://szukamy.pl", LocationService.prefs(app()).getString("origin", ""));
        // An address with a port is rejected with a toast asking for an HTTPS address without
        // password or port.
        connect(activity, "https://szukamy.pl:444");
        assertEquals("Wpisz poprawny adres HTTPS bez hasła i portu.", ShadowToast.getTextOfLatestToast());
        // An origin without a booted shell loads its /app/ page directly, and the bridge is not
        // marked ready.
        connect(activity, "https://inny.pl/app/");
        assertEquals("https://inny.pl/app/#home", shadowOf(activity.web).getLastLoadedUrl());
        assertFalse(activity.bridgeReady);
    }

    @Test public void diagnosticsCanBeCopied() {
        MainActivity activity = start(false);
        activity.connectionDialog();
        // The neutral button opens the diagnostics. With no fix recorded they report none, and the
        // positive button copies the text, which starts with the version, to the clipboard.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Ostatni pomiar: brak"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
        assertTrue(app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString().startsWith("Wersja: 1.0"));
    }

    @Test public void opensSearchesAndLinks() {
        MainActivity activity = start(true);
        // A "search" extra on a new intent opens that search inside the shell.
        activity.onNewIntent(new Intent().putExtra("search", SEARCH));
        assertEquals(SHELL.replace("#home", "") + "#search/" + SEARCH, shadowOf(activity.web).getLastLoadedUrl());
        WebViewClient client = shadowOf(activity.web).getWebViewClient();
        // A link to /app/ stays in the shell, which is loaded with the link's fragment; /api links
        // are left to WebView.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request(ORIGIN + "/app/#map", "GET", true)));
        assertEquals(SHELL + "#map", shadowOf(activity.web).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request(ORIGIN + "/api/x", "GET", true)));
    }

    @Test public void gatewayLoginOpensOneDialogForAllWaiters() {
        MainActivity activity = start(true);
        WebViewClient client = shadowOf(activity.web).getWebViewClient();
        Auth one = new Auth(false), two = new Auth(false), other = new Auth(false);
        // Host case is ignored: "localhost" and "LOCALHOST" with the same realm share one pending
        // login and one dialog, while the other host is cancelled at once.
        client.onReceivedHttpAuthRequest(activity.web, one, "localhost", "brama");
        client.onReceivedHttpAuthRequest(activity.web, two, "LOCALHOST", "brama");
        client.onReceivedHttpAuthRequest(activity.web, other, "example.com", "brama");
        assertEquals(List.of("cancel"), other.calls);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dostęp prywatny — localhost", shadowOf(dialog).getTitle().toString());
        android.widget.LinearLayout form = (android.widget.LinearLayout) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(0)).setText("a"); ((EditText) form.getChildAt(1)).setText("b");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
        // A single accept answers every handler waiting on that scope.
        assertEquals(List.of("a:b"), one.calls); assertEquals(List.of("a:b"), two.calls);
        Auth again = new Auth(true);
        // A later request for the same scope whose handler reports the stored credentials as
        // usable gets them without a dialog, as GatewayLogin.reuse allows.
        client.onReceivedHttpAuthRequest(activity.web, again, "localhost", "brama");
        assertEquals(List.of("a:b"), again.calls);
        Auth refused = new Auth(true);
        // A different realm makes a new scope and opens a fresh dialog, and its negative button
        // cancels the request.
        client.onReceivedHttpAuthRequest(activity.web, refused, "localhost", "inna");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle();
        assertEquals(List.of("cancel"), refused.calls);
    }

    /**
     * The dialog's view is a single EditText; the address is typed into it and confirmed, then
     * queued work runs.
     */
    static void connect(MainActivity activity, String address) {
        activity.connectionDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
    }

    /**
     * An HttpAuthHandler that records each proceed as "user:password" and each cancel as "cancel",
     * with a fixed answer for whether stored credentials are usable.
     */
    static class Auth extends HttpAuthHandler {
        final List<String> calls = new ArrayList<>(); final boolean usable;
        Auth(boolean usable) { this.usable = usable; }
        @Override public boolean useHttpAuthUsernamePassword() { return usable; }
        @Override public void proceed(String user, String password) { calls.add(user + ":" + password); }
        @Override public void cancel() { calls.add("cancel"); }
    }
}
