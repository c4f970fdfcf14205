/*
 * Runs a web app from one configured HTTPS origin inside a single WebView and gives that app
 * native Android features through JavaScript interfaces. onCreate picks the origin. While
 * `connecting` is true it loads the server's own /app/ page. Otherwise it boots the bundled shell
 * through an inline bootstrap page. Same-origin requests are answered from the "shell" asset
 * folder when a file exists there, and other-origin requests are blanked unless NetworkPolicy
 * allows them. The `bridgeReady` flag is recomputed as each page starts and gates most bridge
 * calls. Permission prompts, gateway logins, file choosers and exports park their state in fields
 * and finish in onRequestPermissionsResult, dialog callbacks or onActivityResult, matched by
 * request codes.
 */
package pl.peltatro.test;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Weak reference to the live activity, so static `emit` can reach it without keeping a
     * destroyed activity in memory. onCreate replaces it, and onDestroy clears it only while it
     * still points at that instance, so a newer activity's reference survives an older one being
     * destroyed.
     */
    static WeakReference<MainActivity> current = new WeakReference<>(null);
    /**
     * Basic Authorization header built when the gateway dialog is submitted, and null otherwise.
     * downloadHttp reads it on the UI thread and hands the copy to a worker thread.
     */
    private volatile String gatewayAuth;

    /**
     * Reads the whole stream into memory and throws once the running total would pass `max` bytes.
     * Example: with max 4096, a read of 5000 bytes fails immediately, while a stream of exactly
     * 4096 bytes succeeds. The stream is not closed here.
     */
    public static byte[] readAll(InputStream stream, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        while (true) {
            int read = stream.read(buffer);
            if (read == -1) return out.toByteArray();
            // The limit is checked before writing, so the buffer never holds more than `max`
            // bytes.
            if (out.size() + read > max) throw new IOException("Przekroczono limit pliku");
            out.write(buffer, 0, read);
        }
    }

    /**
     * Fires a window CustomEvent in the page. The event name goes through JSONObject.quote and
     * `detail` is written as a JSON literal. Example: emit("x", {"a":1}) runs
     * window.dispatchEvent(new CustomEvent("x",{detail:{"a":1}})). The event is dropped rather
     * than queued when there is no activity, the WebView is gone or the bridge is not ready. The
     * script runs on the UI thread because evaluateJavascript must.
     */
    public static void emit(String event, JSONObject detail) {
        MainActivity self = current.get(); if (self == null) return;
        self.runOnUiThread(() -> { if (self.web != null && self.bridgeReady) self.web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(event) + ",{detail:" + detail.toString() + "}));", null); });
    }
    WebView web; volatile String origin; final VoiceRecorder voice = new VoiceRecorder(this);
    /**
     * `booting` is true while the bootstrap page is loaded and `bootHash` is the fragment to open
     * once it reports ready. `refreshingShell` stops a second shell-refresh script from starting
     * while one is running.
     */
    private boolean booting, refreshingShell; private String bootHash = "#home";
    /**
     * gatewayDialog is the one open login dialog, kept so cancelGateway can dismiss it.
     */
    private AlertDialog gatewayDialog; private final GatewayLogin gatewayLogin = new GatewayLogin();
    /**
     * Every HttpAuthHandler waiting on the open gateway dialog. All of them are proceeded or
     * cancelled together and the list is then emptied.
     */
    private final ArrayList<android.webkit.HttpAuthHandler> gatewayWaiters = new ArrayList<>();
    /**
     * `connecting` is true while the user is still on the server's own pages. In that phase
     * asset() serves nothing and the top button bar stays visible. Both flags are volatile because
     * JavaScript bridge threads and WebView threads read them.
     */
    volatile boolean connecting; volatile boolean bridgeReady;
    /**
     * `chooser` is the pending file-chooser callback. It is always answered, with null on cancel
     * or failure, before it is replaced or dropped. A non-null `cameraUri` tells onActivityResult
     * that the camera was used. `locationActions` holds actions waiting on the location permission
     * result, and `locationRefusals` the answers that page prompts get if it is refused.
     */
    ValueCallback<Uri[]> chooser; Uri cameraUri; ArrayList<Runnable> locationActions = new ArrayList<>(), locationRefusals = new ArrayList<>();
    ArrayList<Runnable> notificationActions = new ArrayList<>();

    /**
     * Either precise or approximate location permission counts as allowed.
     */
    boolean gpsAllowed() { return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED; }
    /**
     * Before API 33 there is no runtime notification permission, so only the system-wide
     * notification switch decides the result.
     */
    boolean notificationsAllowed() { return (Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) && getSystemService(NotificationManager.class).areNotificationsEnabled(); }
    /**
     * The `asking*` flags keep a prompt from being requested twice. `wantNotifications` remembers
     * a notification request made while the location prompt was open, so the two system prompts
     * are shown one after the other.
     */
    boolean askingLocation, askingNotifications, wantNotifications;
    /**
     * Runs the action at once if location is already granted. Otherwise the action is queued, and
     * only the first caller while no prompt is open sends the request with code 100.
     */
    void requestGps(Runnable runnable) {
        if (gpsAllowed()) { runnable.run(); return; }
        locationActions.add(runnable); if (askingLocation) return; askingLocation = true;
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
    }
    PermissionRequest microphoneRequest;

    /**
     * Runs the action at once when notifications are allowed, otherwise queues it. Below API 33
     * there is nothing to ask for, so queued actions run straight away even if notifications stay
     * off. During a location prompt the request is deferred. Otherwise one request is sent with
     * code 101.
     */
    void requestNotifications(Runnable runnable) {
        if (notificationsAllowed()) { runnable.run(); return; }
        notificationActions.add(runnable);
        if (Build.VERSION.SDK_INT < 33) { finishNotifications(); return; }
        if (askingLocation) { wantNotifications = true; return; }
        if (!askingNotifications) { askingNotifications = true; requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101); }
    }
    void finishNotifications() {
        // The list is copied and cleared before the actions run, so an action that calls
        // requestNotifications again adds to a fresh list instead of the one being iterated.
        ArrayList<Runnable> actions = new ArrayList<>(notificationActions); notificationActions.clear();
        for (Runnable action : actions) action.run();
    }
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Code 103 is passed to the voice recorder whatever the result was.
        super.onRequestPermissionsResult(request, permissions, results); if (request == 103) voice.permission();
        // Code 102 answers the single parked WebView microphone request. It is granted only if the
        // bridge is still ready and the OS granted RECORD_AUDIO, and denied otherwise. The field
        // is cleared either way so the next request can be handled.
        if (request == 102 && microphoneRequest != null) {
            if (bridgeReady && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) microphoneRequest.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            else microphoneRequest.deny();
            microphoneRequest = null;
        }
        if (request == 100) {
            // The flag is cleared and both queues snapshotted first. Queued actions run only if
            // permission now exists. On refusal they are discarded, one error with code 1 is
            // reported and the page prompts are answered with a refusal.
            askingLocation = false; ArrayList<Runnable> actions = new ArrayList<>(locationActions); locationActions.clear();
            ArrayList<Runnable> refusals = new ArrayList<>(locationRefusals); locationRefusals.clear();
            if (gpsAllowed()) for (Runnable action : actions) action.run();
            else { LocationService.error(1, "Odmówiono dostępu do lokalizacji Androida."); for (Runnable refusal : refusals) refusal.run(); }
            // A notification request deferred during the location prompt is now sent, with a no-op
            // action.
            if (wantNotifications) { wantNotifications = false; requestNotifications(() -> {}); }
        }
        // Queued notification actions run whether or not the user granted the permission.
        if (request == 101) { askingNotifications = false; finishNotifications(); }
    }
    /**
     * Once location is allowed, starts LocationService in the foreground. The first time only, it
     * also asks for notifications; the `askedNotifications` preference is set before asking so
     * later calls skip it. A failure to start the service is reported as error code 2.
     */
    void ensureGps() {
        requestGps(() -> {
            try {
                startForegroundService(new Intent(this, LocationService.class));
                if (!LocationService.prefs(this).getBoolean("askedNotifications", false)) {
                    LocationService.prefs(this).edit().putBoolean("askedNotifications", true).apply(); requestNotifications(() -> {});
                }
            } catch (Exception e) { LocationService.error(2, "Nie można uruchomić GPS. Otwórz aplikację i ponów pomiar."); }
        });
    }
    boolean sameOrigin(Uri uri) {
        Uri originUri = Uri.parse(origin);
        return "https".equals(uri.getScheme()) && originUri.getHost().equalsIgnoreCase(uri.getHost()) && originUri.getPort() == uri.getPort() && uri.getUserInfo() == null;
    }
    String installedVersion() {
        // A lookup of the app's own package is not expected to fail, so any error becomes an
        // unchecked exception.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    /**
     * The installed version is part of the path, so each version gets distinct shell URLs.
     * Example: version 1.4 gives /__mp_shell__/1.4/.
     */
    String shellPrefix() { return "/__mp_shell__/" + installedVersion() + "/"; }
    /**
     * Example: shellUrl("#home") gives origin + "/__mp_shell__/1.4/index.html#home", which asset()
     * maps to the asset shell/index.html.
     */
    String shellUrl(String hash) { return origin + shellPrefix() + "index.html" + hash; }
    /**
     * Loads an inline page that shows a start message and embeds the bundled bootstrap script, at
     * most 20000 bytes. The page uses a same-origin base URL, so the script runs with that
     * origin's storage and cookies. The script is expected to call NativeApp.bootstrapReady, which
     * then loads the real shell at `bootHash`. If the asset cannot be read, the bootstrap is
     * skipped and the shell loads directly.
     */
    void beginShell(String hash) {
        bootHash = hash; booting = true;
        try (InputStream script = getAssets().open("shell-bootstrap.js")) {
            String html = "<!doctype html><html lang='pl'><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<body style='background:#101414;color:#e4eddd;font:18px sans-serif;padding:28px'><p>Uruchamianie aplikacji…</p><script>"
                + new String(readAll(script, 20000), StandardCharsets.UTF_8) + "</script></body></html>";
            web.loadDataWithBaseURL(origin + "/__mp_boot__/" + installedVersion() + "/", html, "text/html", "UTF-8", null);
        } catch (Exception e) { booting = false; web.loadUrl(shellUrl(hash)); }
    }
    /**
     * Starts at most one shell refresh for each origin and installed version. It is skipped after
     * an earlier failure in this activity, when preferences already record this version for the
     * origin, or while a refresh is running. The imported module resolves under the shell prefix,
     * so it comes from the bundled assets, and it reports back through shellReady or shellFailed.
     * Returns true only when a refresh was started.
     */
    boolean refreshBundledShell() {
        if (shellRefreshFailed) return false;
        String key = "shellVersion:" + origin;
        if (installedVersion().equals(LocationService.prefs(this).getString(key, ""))) return false;
        if (refreshingShell) return false; refreshingShell = true;
        web.evaluateJavascript("import('" + shellPrefix() + "native-shell-refresh.js').then(m=>m.refreshShell()).then(()=>NativeApp.shellReady()).catch(()=>NativeApp.shellFailed())", null);
        return true;
    }
    /**
     * Maps a same-origin URL onto the "shell" asset folder. Returning null lets the WebView fetch
     * from the network; this happens while connecting, for other origins, for rejected paths and
     * for missing assets. Example: .../__mp_shell__/1.4/app.js becomes /app.js and is served from
     * shell/app.js; /g/ becomes /index.html. Paths without the prefix are looked up too.
     */
    WebResourceResponse asset(Uri uri) {
        if (connecting || !sameOrigin(uri)) return null;
        String path = uri.getPath(); String prefix = shellPrefix();
        if (path != null && path.startsWith(prefix)) path = "/" + path.substring(prefix.length());
        if (path == null || path.equals("/") || path.equals("/g") || path.equals("/g/") || path.equals("/app/")) path = "/index.html";
        // Paths containing ".." are refused so the asset name cannot climb out of the shell
        // folder, and /api/ and /__preview/ always go to the server.
        if (path.contains("..") || path.startsWith("/api/") || path.startsWith("/__preview/")) return null;
        try {
            InputStream stream = getAssets().open("shell" + path);
            // The MIME type comes only from the extension; any unknown extension gets
            // application/octet-stream. Image types are given no charset.
            String type = path.endsWith(".js") || path.endsWith(".mjs") ? "application/javascript" : path.endsWith(".css") ? "text/css"
                : path.endsWith(".html") ? "text/html" : path.endsWith(".json") || path.endsWith(".webmanifest") ? "application/json"
                : path.endsWith(".png") ? "image/png" : path.endsWith(".svg") ? "image/svg+xml" : "application/octet-stream";
            WebResourceResponse out = new WebResourceResponse(type, type.startsWith("image/") ? null : "UTF-8", stream);
            // no-store keeps the WebView from caching bundled files, and nosniff makes the
            // declared type binding.
            HashMap<String,String> headers = new HashMap<>(); headers.put("Cache-Control", "no-store"); headers.put("X-Content-Type-Options", "nosniff");
            out.setResponseHeaders(headers); return out;
        } catch (IOException e) { return null; }
    }
    /**
     * Sets up the window, picks the origin, builds the layout and WebView, installs the clients
     * and bridges, then loads either the server's connect page or the bundled shell.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setStatusBarColor(Color.rgb(16, 20, 20));
        getWindow().setNavigationBarColor(Color.rgb(16, 20, 20));
        // Zero clears all system UI flags, including light-status-bar, so the bar icons are drawn
        // light.
        getWindow().getDecorView().setSystemUiVisibility(0);
        current = new WeakReference<>(this); WebView.setWebContentsDebuggingEnabled(false);
        try (InputStream defaults = getAssets().open("default-server.txt"); InputStream previous = getAssets().open("previous-server.txt")) {
            // The stored origin, two origins bundled as assets (4096 bytes max each), the
            // `connected` flag and all preferences go to OriginSelection.select, and its result is
            // saved. Any failure, such as a missing asset or an exception from select, finishes
            // the activity before any UI is built.
            SharedPreferences preferences = LocationService.prefs(this);
            String defaultOrigin = new String(readAll(defaults, 4096), StandardCharsets.UTF_8).trim();
            String previousOrigin = new String(readAll(previous, 4096), StandardCharsets.UTF_8).trim();
            origin = OriginSelection.select(preferences.getString("origin", null), defaultOrigin, previousOrigin,
                preferences.getBoolean("connected", false), preferences.getAll());
            preferences.edit().putString("origin", origin).apply();
        }
        catch (Exception e) { finish(); return; }
        // `connecting` stays true until some earlier run has recorded a successful connection.
        connecting = !LocationService.prefs(this).getBoolean("connected", false);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // Two equal-width buttons, 48 dp tall, converted as densityDpi × 48 / 160 pixels; at 480
        // dpi that is 144 px. The bar shows only while connecting.
        LinearLayout bar = new LinearLayout(this); Button server = new Button(this); server.setText("Połącz / adres");
        server.setOnClickListener(v -> connectionDialog());
        Button stop = new Button(this); stop.setText("Zatrzymaj GPS"); stop.setOnClickListener(v -> { if (LocationService.instance != null) LocationService.instance.stopAll(); });
        bar.addView(server, new LinearLayout.LayoutParams(0, getResources().getDisplayMetrics().densityDpi * 48 / DisplayMetrics.DENSITY_DEFAULT, 1)); bar.addView(stop, new LinearLayout.LayoutParams(0, getResources().getDisplayMetrics().densityDpi * 48 / DisplayMetrics.DENSITY_DEFAULT, 1));
        bar.setVisibility(connecting ? View.VISIBLE : View.GONE); root.addView(bar); root.addView(web = new WebView(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); setContentView(root);
        // On API 30 and later the root is padded by the combined system-bar, cutout and keyboard
        // insets, so the WebView is not drawn under them. The insets are returned unchanged.
        if (Build.VERSION.SDK_INT >= 30) {
            root.setOnApplyWindowInsetsListener((view, insets) -> { Insets system = insets.getInsets(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime()); view.setPadding(system.left, system.top, system.right, system.bottom); return insets; });
            root.requestApplyInsets();
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // File URLs are blocked and HTTP content is never mixed into HTTPS pages.
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(true); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // Six bridge objects are installed. Interfaces are reachable from any page the WebView
        // loads, including the server pages while connecting, so most methods check `bridgeReady`
        // themselves.
        web.addJavascriptInterface(new AppApi(), "NativeApp"); web.addJavascriptInterface(new LocationApi(), "NativeLocation"); web.addJavascriptInterface(new BoundaryApi(), "NativeBoundary"); web.addJavascriptInterface(new DownloadsApi(), "NativeDownloads"); web.addJavascriptInterface(new MessagesApi(), "NativeMessages"); web.addJavascriptInterface(new VoiceApi(), "NativeVoice");
        web.setWebViewClient(new WebViewClient() {
            // Does nothing during the bootstrap. On app pages it injects the notice style once,
            // guarded by its element id, and may start a shell refresh. While connecting, either
            // the preview cookie or a later `#app` element on the page ends the connecting phase
            // and saves `connected`.
            @Override public void onPageFinished(WebView view, String url) {
                if (booting) return;
                // Na wąskich ekranach utrzymuje komunikat #notice w granicach okna.
                if (!connecting && sameOrigin(Uri.parse(url)))
                    view.evaluateJavascript(
                        "if(!document.getElementById('mp-native-notice-layout')){const s=document.createElement('style');"
                        + "s.id='mp-native-notice-layout';s.textContent='@media(max-width:760px){html body #notice{position:fixed!important;"
                        + "left:12px!important;right:12px!important;width:auto!important;max-width:none!important;transform:none!important;"
                        + "margin:0!important;box-sizing:border-box!important;overflow-wrap:anywhere!important}}';document.head.appendChild(s);}", null);
                // When a refresh starts, the rest is skipped; shellReady reloads the page
                // afterwards.
                if (!connecting && sameOrigin(Uri.parse(url)) && refreshBundledShell()) return;
                if (connecting && sameOrigin(Uri.parse(url))) {
                    String cookies = CookieManager.getInstance().getCookie(origin);
                    // The preview cookie's presence ends the connecting phase, and the shell is
                    // booted through the bootstrap page.
                    if (cookies != null && cookies.contains("__Host-mp_preview=")) {
                        connecting = false; LocationService.prefs(MainActivity.this).edit().putBoolean("connected", true).apply();
                        beginShell("#home");
                    }
                    else view.evaluateJavascript("!!document.querySelector('#app')", result -> {
                        // The callback runs later, so `connecting` and the current URL are checked
                        // again in case the page has moved on.
                        if ("true".equals(result) && connecting && web != null && sameOrigin(Uri.parse(web.getUrl()))) {
                            connecting = false; bridgeReady = true; LocationService.prefs(MainActivity.this).edit().putBoolean("connected", true).apply();
                            web.loadUrl(shellUrl("#home"));
                        }
                    });
                }
            }
            // Recomputed on every navigation: true only for same-origin pages outside the
            // connecting phase. The bar is hidden once this becomes true.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { bridgeReady = !connecting && sameOrigin(Uri.parse(url)); if (bridgeReady) bar.setVisibility(View.GONE); }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // When a main-frame load fails while connecting and a connection was already
                // recorded, the bundled shell is opened instead.
                if (request.isForMainFrame() && connecting && LocationService.prefs(MainActivity.this).getBoolean("connected", false)) {
                    connecting = false; web.loadUrl(shellUrl("#home"));
                }
            }
            @Override public void onReceivedHttpAuthRequest(WebView view, android.webkit.HttpAuthHandler handler, String host, String realm) {
                requestGateway(handler, host, realm);
            }
            // Runs on a WebView background thread. Other-origin requests reach the network only
            // when NetworkPolicy.publicMap allows that URL, method and frame; all others get an
            // empty text response.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (!sameOrigin(request.getUrl()) && NetworkPolicy.publicMap(request.getUrl().toString(), request.getMethod(), request.isForMainFrame())) return null;
                if (!sameOrigin(request.getUrl())) return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                // A main-frame load of "/" with the preview cookie ends the connecting phase here,
                // before the page loads, so the asset() call below already serves the bundled
                // index.html for it.
                if (connecting && request.isForMainFrame() && "/".equals(request.getUrl().getPath())) {
                    String cookies = CookieManager.getInstance().getCookie(origin);
                    if (cookies != null && cookies.contains("__Host-mp_preview="))
                        { connecting = false; bridgeReady = true; LocationService.prefs(MainActivity.this).edit().putBoolean("connected", true).apply(); }
                }
                return asset(request.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (sameOrigin(request.getUrl())) {
                    String path = request.getUrl().getPath();
                    if (!connecting && (path.equals("/") || path.equals("/app/") || path.equals("/g") || path.equals("/g/"))) {
                        String fragment = request.getUrl().getFragment();
                        web.loadUrl(shellUrl(fragment == null ? "#home" : "#" + fragment));
                        return true;
                    }
                    return false;
                }
                if (request.hasGesture() && ("https".equals(request.getUrl().getScheme()) || "mailto".equals(request.getUrl().getScheme())))
                    try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); } catch (Exception ignored) {}
                return true;
            }
        });
        // Service-worker fetches get the same asset mapping but no public-map exception, so every
        // other-origin worker fetch is blanked.
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                if (!sameOrigin(request.getUrl())) return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                return asset(request.getUrl());
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onGeolocationPermissionsShowPrompt(String remoteOrigin, GeolocationPermissions.Callback callback) {

                // Other origins are refused without a prompt. Same-origin requests wait for the OS
                // permission. `retain` is false, so the WebView asks again next time.
                if (!sameOrigin(Uri.parse(remoteOrigin))) { callback.invoke(remoteOrigin, false, false); return; }
                if (!gpsAllowed()) locationRefusals.add(() -> callback.invoke(remoteOrigin, false, false));
                requestGps(() -> callback.invoke(remoteOrigin, gpsAllowed(), false));
            }
            @Override public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> {
                    // Grants only a single audio-capture resource requested by the same origin
                    // while the bridge is ready; every other request is denied. If RECORD_AUDIO is
                    // missing, one request is parked and code 102 is sent. A second request while
                    // one is parked is denied.
                    if (!bridgeReady || !sameOrigin(request.getOrigin()) || request.getResources().length != 1 || !PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(request.getResources()[0])) { request.deny(); return; }
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) { request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}); return; }
                    if (microphoneRequest != null) { request.deny(); return; }
                    microphoneRequest = request; requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 102);
                });
            }
            // A cancelled parked request is dropped so the permission result cannot grant it
            // later.
            @Override public void onPermissionRequestCanceled(PermissionRequest request) { if (microphoneRequest == request) microphoneRequest = null; }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Any earlier callback is answered with null before being replaced, so no callback
                // is left waiting.
                if (chooser != null) chooser.onReceiveValue(null); chooser = callback;
                try {
                    Intent intent;
                    if (params.isCaptureEnabled()) {
                        // Capture mode creates an empty .jpg in the cache directory and gives the
                        // camera a content URI for it. The grant flags together with the ClipData
                        // let the camera write to that URI.
                        File file = File.createTempFile("capture-", ".jpg", getCacheDir());
                        cameraUri = Uri.parse("content://pl.peltatro.test.capture/" + file.getName());
                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent.setClipData(ClipData.newRawUri("Zdjęcie znaleziska", cameraUri));
                    } else {
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE);
                        String[] types = params.getAcceptTypes(); boolean image = types != null && types.length > 0;
                        for (String type : types == null ? new String[0] : types) image &= type != null && type.startsWith("image/");
                        intent.setType(image ? "image/*" : "*/*");
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE); cameraUri = null; }
                    startActivityForResult(intent, 200); return true;
                } catch (Exception e) { chooser.onReceiveValue(null); chooser = null; return false; }
            }
        });
        // Downloads go to downloadHttp, which ignores other-origin URLs. The file name is guessed
        // from the URL, disposition and MIME type.
        web.setDownloadListener((url, agent, disposition, mime, size) -> downloadHttp(url, android.webkit.URLUtil.guessFileName(url, disposition, mime), mime));
        // A "search" extra opens #search/<id> only if LocationService.uuid accepts it. While
        // connecting the extra is ignored and the server's /app/#home loads.
        String search = getIntent().getStringExtra("search");
        if (connecting) web.loadUrl(origin + "/app/#home");
        else beginShell(LocationService.uuid(search) ? "#search/" + search : "#home");
    }

    @Override protected void onNewIntent(Intent intent) {
        // Only valid ids act, and the shell loads directly without the bootstrap page.
        super.onNewIntent(intent); setIntent(intent); String search = intent.getStringExtra("search");
        if (web != null && LocationService.uuid(search)) web.loadUrl(shellUrl("#search/" + search));
    }
    void requestGateway(android.webkit.HttpAuthHandler handler, String host, String realm) {
        // Only the origin's host gets a login; other hosts are cancelled. The scope is the origin
        // and realm joined by a newline.
        if (!host.equalsIgnoreCase(Uri.parse(origin).getHost())) { handler.cancel(); return; }
        String scope = origin + "\n" + realm;
        // Stored credentials are reused when GatewayLogin.reuse agrees, given WebView's flag for
        // whether the stored credentials are still usable. Otherwise the handler joins the
        // waiters, handlers for a different scope are cancelled, and only the first handler opens
        // the dialog.
        if (gatewayLogin.reuse(scope, handler.useHttpAuthUsernamePassword())) { handler.proceed(gatewayLogin.user(), gatewayLogin.password()); return; }
        boolean first = gatewayLogin.begin(scope); if (!gatewayLogin.sameScope(scope)) { handler.cancel(); return; } gatewayWaiters.add(handler);
        if (!first) return; gatewayAuth = null;
        // The origin is captured so a dialog submitted after the origin changed cancels instead of
        // sending credentials to the new origin.
        String expectedOrigin = origin; LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        EditText user = new EditText(this); user.setHint("Login bramy prywatnej"); user.setSingleLine(true);
        EditText password = new EditText(this); password.setHint("Hasło bramy"); password.setSingleLine(true); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(user); layout.addView(password);
        gatewayDialog = new AlertDialog.Builder(this).setTitle("Dostęp prywatny — " + host)
            .setMessage("Zaloguj się raz do bramy. Dane będą używane dla tej witryny podczas bieżącego uruchomienia aplikacji.")
            .setView(layout).setPositiveButton("Wejdź", (dialog, which) -> {
                if (!expectedOrigin.equals(origin)) { cancelGateway(); return; }
                String login = user.getText().toString();
                String value = password.getText().toString();
                gatewayLogin.accept(scope, login, value);
                // Example: login "a" and password "b" give "Basic YTpi", the Base64 of "a:b" in
                // UTF-8 without line breaks.
                gatewayAuth = "Basic " + Base64.encodeToString((login + ":" + value).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                // The list is copied and cleared before any handler proceeds, so a new auth
                // request raised during proceed starts a fresh list.
                ArrayList<android.webkit.HttpAuthHandler> waiters = new ArrayList<>(gatewayWaiters); gatewayWaiters.clear();
                gatewayDialog = null;
                for (android.webkit.HttpAuthHandler waiter : waiters) waiter.proceed(login, value);
            })
            .setNegativeButton("Anuluj", (dialog, which) -> cancelGateway()).setOnCancelListener(dialog -> cancelGateway()).show();
    }
    /**
     * Clears the credentials and header, cancels every waiter, then dismisses the dialog. The
     * field is cleared before dismiss so a repeated call finds no dialog.
     */
    void cancelGateway() {
        gatewayLogin.clear(); gatewayAuth = null; for (android.webkit.HttpAuthHandler waiter : gatewayWaiters) waiter.cancel(); gatewayWaiters.clear();
        AlertDialog dialog = gatewayDialog; gatewayDialog = null; if (dialog != null) dialog.dismiss();
    }
    void connectionDialog() {
        EditText input = new EditText(this); input.setSingleLine(true); input.setText(origin);
        new AlertDialog.Builder(this).setTitle("Adres serwera lub link zaproszenia")
            .setMessage("Przy zmianie adresu najpierw zsynchronizuj stare wpisy. Pamięć offline jest przypisana do adresu. Gość: wklej cały link zaproszenia. Wejście gościa nie wymaga kodu bramy.")
            .setView(input).setPositiveButton("Połącz", (dialog, which) -> {
                try {
                    Uri uri = Uri.parse(input.getText().toString().trim());
                    if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getPort() != -1) throw new Exception();
                    String next = "https://" + uri.getHost(); if (!next.equals(origin) && LocationService.instance != null) LocationService.instance.stopAll();
                    cancelGateway();
                    origin = next; LocationService.prefs(this).edit().putString("origin", origin).putBoolean("connected", false).apply(); String fragment = uri.getFragment();
                    if (fragment != null && fragment.matches("guest/[a-f0-9]{64}")) { connecting = false; bridgeReady = true; LocationService.prefs(this).edit().putBoolean("connected", true).apply(); web.loadUrl(shellUrl("#" + fragment)); }
                    else { connecting = true; bridgeReady = false; web.loadUrl(origin + "/app/#home"); }
                } catch (Exception e) { Toast.makeText(this, "Wpisz poprawny adres HTTPS bez hasła i portu.", Toast.LENGTH_LONG).show(); }
            }).setNeutralButton("Diagnostyka", (dialog, which) -> diagnostics()).setNegativeButton("Pracuj offline", (dialog, which) -> { connecting = false; web.loadUrl(shellUrl("#home")); }).show();
    }
    /**
     * The last-fix age is in whole seconds and never negative; a fix 90 500 ms ago shows "90 s
     * temu". A negative accuracy means there is no value. The text can be copied to the clipboard.
     */
    void diagnostics() {
        String message = "Wersja: " + installedVersion() + "\nUsługa GPS: " + (LocationService.instance == null ? "wyłączona" : "aktywna")
            + "\nZgoda GPS: " + (gpsAllowed() ? "tak" : "nie") + "\nDokładna lokalizacja: " + (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? "tak" : "nie")
            + "\nPowiadomienia: " + (notificationsAllowed() ? "tak" : "nie") + "\nOstatni pomiar: " + (LocationService.lastFixAt == 0 ? "brak" : Math.max(0, (System.currentTimeMillis() - LocationService.lastFixAt) / 1000) + " s temu")
            + "\nDokładność ostatniego pomiaru: " + (LocationService.lastFixAccuracy < 0 ? "—" : Math.round(LocationService.lastFixAccuracy) + " m")
            + "\nGłośność alarmów: " + getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_ALARM) + " / " + getSystemService(AudioManager.class).getStreamMaxVolume(AudioManager.STREAM_ALARM)
            + "\n" + (LocationService.instance == null ? "Usługa GPS nieaktywna" : LocationService.instance.diagnosticStatus())
            + "\nWebView: " + (WebView.getCurrentWebViewPackage() == null ? "—" : WebView.getCurrentWebViewPackage().versionName);
        new AlertDialog.Builder(this).setTitle("Diagnostyka testowej aplikacji").setMessage(message)
            .setPositiveButton("Skopiuj", (dialog, which) -> getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Diagnostyka Moje Poszukiwania", message))).setNegativeButton("Zamknij", null).show();
    }
    @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    /**
     * Passes true to VoiceRecorder.stop, which ends the recording and sends it.
     */
    @Override protected void onPause() { if (voice.recorder != null) voice.stop(true); super.onPause(); }
    @Override public void onDestroy() {
        // Answers any pending chooser with null and resets `watching` so LocationService may stop.
        // It then destroys the WebView and sets `web` to null, so later callbacks that check `web`
        // do nothing.
        voice.stop(false); if (chooser != null) chooser.onReceiveValue(null); if (current.get() == this) current.clear(); LocationService.prefs(this).edit().putBoolean("watching", false).apply();
        if (LocationService.instance != null) LocationService.instance.maybeStop();
        if (web != null) { web.removeJavascriptInterface("NativeLocation"); web.removeJavascriptInterface("NativeBoundary"); web.removeJavascriptInterface("NativeDownloads"); web.destroy(); web = null; }
        super.onDestroy();
    }
    class AppApi {
        /**
         * `booting` is checked on the bridge thread and again on the UI thread, since it may
         * change between the two. Recording the version for the origin stops refreshBundledShell
         * from running for it.
         */
        @JavascriptInterface public void bootstrapReady() {
            if (!booting || web == null) return;
            runOnUiThread(() -> {
                if (!booting) return; booting = false;
                LocationService.prefs(MainActivity.this).edit().putString("shellVersion:" + origin, installedVersion()).apply();
                web.loadUrl(shellUrl(bootHash));
            });
        }
        /**
         * Returns 0 if the package lookup fails.
         */
        @JavascriptInterface public long installTime() { try { return getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime; } catch (Exception e) { return 0; } }
        @JavascriptInterface public String version() { return installedVersion(); }
        /**
         * Records the refreshed version for this origin, clears the running flag and reloads so
         * the page picks up the new shell.
         */
        @JavascriptInterface public void shellReady() { if (!bridgeReady) return; runOnUiThread(() -> { LocationService.prefs(MainActivity.this).edit().putString("shellVersion:" + origin, installedVersion()).apply(); refreshingShell = false; web.reload(); }); }
        /**
         * Blocks further refreshes for this activity instance only; the flag is not saved.
         */
        @JavascriptInterface public void shellFailed() { if (!bridgeReady) return; runOnUiThread(() -> { refreshingShell = false; shellRefreshFailed = true; Log.w("PeltaTro", "Odświeżenie pamięci interfejsu odłożone do kolejnego uruchomienia."); }); }
        @JavascriptInterface public void settings() { if (bridgeReady) runOnUiThread(MainActivity.this::connectionDialog); }
        @JavascriptInterface public void stopGps() { if (bridgeReady) runOnUiThread(() -> { if (LocationService.instance != null) LocationService.instance.stopAll(); }); }
    }
    boolean shellRefreshFailed = false;
    /**
     * Replaces every character that is not a letter, digit, dot, underscore, space or hyphen with
     * "_", cuts the result to 120 chars, and uses "dokument" for null or empty input. Example:
     * "raport/v2:a.pdf" becomes "raport_v2_a.pdf".
     */
    static String safeName(String value) { String s = (value == null ? "dokument" : value).replaceAll("[^\\p{L}\\p{N}._ -]", "_"); if (s.length() > 120) s = s.substring(0, 120); return s.isEmpty() ? "dokument" : s; }
    /**
     * The temp file waiting for a save target. It belongs to this activity until the code-300
     * result copies or deletes it.
     */
    File pendingExport; String pendingName, pendingMime;
    /**
     * Only one export can wait at a time; a second one has its temp file deleted. The user picks
     * the target with ACTION_CREATE_DOCUMENT, which defaults to application/octet-stream. If the
     * picker cannot start, the file is deleted.
     */
    void saveExport(File temp, String name, String mime) {
        if (pendingExport != null) { temp.delete(); Toast.makeText(this, "Najpierw zakończ zapisywanie poprzedniego pliku.", Toast.LENGTH_LONG).show(); return; }
        pendingExport = temp; pendingName = name; pendingMime = mime;
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mime == null || mime.isEmpty() ? "application/octet-stream" : mime); intent.putExtra(Intent.EXTRA_TITLE, name);
            startActivityForResult(intent, 300);
        } catch (Exception e) { temp.delete(); pendingExport = null; Toast.makeText(this, "Nie można otworzyć zapisywania pliku.", Toast.LENGTH_LONG).show(); }
    }
    void downloadHttp(String url, String name, String mime) {
        // Works only for same-origin URLs. Cookies and the gateway header are read on the UI
        // thread before the worker thread starts.
        if (!sameOrigin(Uri.parse(url))) return; String cookies = CookieManager.getInstance().getCookie(origin); String auth = gatewayAuth;
        new Thread(() -> {
            File temp = null; HttpURLConnection c = null;
            try {
                // Redirects are not followed, so a 3xx response fails the 200 check like any other
                // status.
                c = (HttpURLConnection) new URL(url).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(20000); c.setReadTimeout(30000);
                if (cookies != null) c.setRequestProperty("Cookie", cookies);
                if (auth != null) c.setRequestProperty("Authorization", auth);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Brak dostępu do pliku");
                temp = File.createTempFile("export-", ".tmp", getCacheDir()); long total = 0; byte[] buffer = new byte[16384];
                // The 100 MB cap (104 857 600 bytes) is checked before each write, so the temp
                // file never exceeds it.
                try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(temp)) { int n; while ((n = in.read(buffer)) != -1) { total += n; if (total > 100L * 1024 * 1024) throw new IOException("Plik przekracza 100 MB"); out.write(buffer, 0, n); } }
                c.disconnect(); File file = temp; runOnUiThread(() -> saveExport(file, safeName(name), mime));
            } catch (Exception e) { if (temp != null) temp.delete(); if (c != null) c.disconnect(); runOnUiThread(() -> Toast.makeText(this, "Nie udało się pobrać dokumentu. Sprawdź połączenie i logowanie.", Toast.LENGTH_LONG).show()); }
        }, "document-download").start();
    }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Returns the camera URI after a successful capture, otherwise every ClipData item,
        // otherwise the single data URI, and null on cancel. The callback is always cleared
        // afterwards.
        if (request == 200 && chooser != null) {
            Uri[] value = null;
            if (result == RESULT_OK && cameraUri != null) value = new Uri[]{cameraUri};
            else if (result == RESULT_OK && data != null && data.getClipData() != null) { ClipData clip = data.getClipData(); value = new Uri[clip.getItemCount()]; for (int i=0; i<value.length; i++) value[i] = clip.getItemAt(i).getUri(); }
            else if (result == RESULT_OK && data != null && data.getData() != null) value = new Uri[]{data.getData()};
            chooser.onReceiveValue(value); chooser = null; cameraUri = null;
        }
        if (request == 300 && pendingExport != null) {
            // The pending field is cleared first. A cancelled picker deletes the temp file.
            // Otherwise the copy runs on a worker thread in "wt" mode so the target's old content
            // is replaced, and the temp file is deleted in `finally`.
            File temp = pendingExport; pendingExport = null; Uri target = result == RESULT_OK && data != null ? data.getData() : null;
            if (target == null) { temp.delete(); return; }
            new Thread(() -> {
                try (InputStream in = new FileInputStream(temp); OutputStream out = getContentResolver().openOutputStream(target, "wt")) {
                    byte[] buffer = new byte[16384]; int n; while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n); runOnUiThread(() -> Toast.makeText(this, "Dokument zapisany.", Toast.LENGTH_SHORT).show());
                } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "Nie zapisano dokumentu.", Toast.LENGTH_LONG).show()); } finally { temp.delete(); }
            }, "save-document").start();
        }
    }
    /**
     * State for one export the page sends in chunks: the temp file, its open stream, the sanitized
     * name, the MIME type, the declared size and the bytes written so far.
     */
    static class DownloadPart { File file; FileOutputStream out; String name, mime; long size, count; DownloadPart(File file, FileOutputStream out, String name, String mime, long size) { this.file=file; this.out=out; this.name=name; this.mime=mime; this.size=size; } }
    /**
     * The page hands over a file as begin, then any number of chunk calls, then finish or cancel.
     * Each method is synchronized because bridge calls arrive on a background thread, and at most
     * two transfers may be open.
     */
    class DownloadsApi {
        final java.util.Map<String, DownloadPart> parts = new java.util.HashMap<>();
        @JavascriptInterface public synchronized String begin(String name, String mime, long size) {
            // Returns "" to refuse: bridge not ready, negative size, more than 100 MB, or two
            // transfers already open. The token is a random UUID.
            if (!bridgeReady || size < 0 || size > 100L * 1024 * 1024 || parts.size() >= 2) return "";
            try { String token = java.util.UUID.randomUUID().toString(); File file = File.createTempFile("export-", ".tmp", getCacheDir()); parts.put(token, new DownloadPart(file, new FileOutputStream(file), MainActivity.safeName(name), mime, size)); return token; }
            catch (Exception e) { return ""; }
        }
        @JavascriptInterface public synchronized boolean chunk(String token, String base64) {
            // A base64 string over 100000 chars is refused without cancelling. A decode or write
            // error, or a running count above the declared size, cancels the transfer and deletes
            // its file. Example: size 10 with chunks of 6 and 6 bytes gives 12 > 10, so it is
            // cancelled.
            DownloadPart part = parts.get(token); if (part == null || base64.length() > 100000) return false;
            try { byte[] bytes = Base64.decode(base64, Base64.DEFAULT); part.count += bytes.length; if (part.count > part.size) throw new IOException(); part.out.write(bytes); return true; }
            catch (Exception e) { cancel(token); return false; }
        }
        /**
         * Unknown tokens are ignored.
         */
        @JavascriptInterface public synchronized void cancel(String token) { DownloadPart part = parts.remove(token); if (part != null) { try { part.out.close(); } catch (Exception ignored) {} part.file.delete(); } }
        @JavascriptInterface public synchronized boolean finish(String token) {
            // The part is removed first so its token cannot be reused. The data is synced and
            // closed, and the count must equal the declared size exactly; 8 bytes written for a
            // declared 10 deletes the file and returns false. On success saveExport takes over the
            // file.
            DownloadPart part = parts.remove(token); if (part == null) return false;
            try { part.out.getFD().sync(); part.out.close(); if (part.count != part.size) throw new IOException(); runOnUiThread(() -> saveExport(part.file, part.name, part.mime)); return true; }
            catch (Exception e) { part.file.delete(); return false; }
        }
    }
    class MessagesApi {
        @JavascriptInterface public void watch(String json) {
            // Input is limited to 3000 chars. search_id and user_id must pass
            // LocationService.uuid, and "after" must be 1 to 18 digits, defaulting to "0". The
            // origin is added, and expires_at is capped at now + 86 400 000 ms, one day. A missing
            // expires_at reads as 0 and stays 0.
            if (!bridgeReady || json.length() > 3000) return;
            try {
                JSONObject object = new JSONObject(json);
                if (!LocationService.uuid(object.optString("search_id")) || !LocationService.uuid(object.optString("user_id"))
                    || !object.optString("after", "0").matches("[0-9]{1,18}")) return;
                object.put("origin", origin); object.put("expires_at", Math.min(object.optLong("expires_at"), System.currentTimeMillis() + 86400000));
                LocationService.prefs(MainActivity.this).edit().putString("messageWatch", object.toString()).apply();
                // MessageService starts once the notification request resolves, whatever the
                // answer. Bad JSON is ignored without a message.
                runOnUiThread(() -> requestNotifications(() -> { try { startForegroundService(new Intent(MainActivity.this, MessageService.class)); }
                    catch (Exception e) { Toast.makeText(MainActivity.this, "Nie uruchomiono odbioru w tle. Otwórz wiadomości i spróbuj ponownie.", Toast.LENGTH_LONG).show(); } }));
            } catch (Exception ignored) {}
        }
        @JavascriptInterface public void stop() {
            if (!bridgeReady) return;
            stopService(new Intent(MainActivity.this, MessageService.class)); LocationService.prefs(MainActivity.this).edit().remove("messageWatch").apply();
        }
    }

    /**
     * Both calls are forwarded to the VoiceRecorder on the UI thread.
     */
    class VoiceApi {
        @JavascriptInterface public void start(String json) { if (bridgeReady) runOnUiThread(() -> voice.start(json)); }
        @JavascriptInterface public void stop(boolean discard) { if (bridgeReady) runOnUiThread(() -> voice.stop(!discard)); }
    }

    class LocationApi {
        @JavascriptInterface public boolean available() { return bridgeReady; }
        /**
         * Never reports "denied"; any missing permission reads as "prompt".
         */
        @JavascriptInterface public String permission() { return gpsAllowed() ? "granted" : "prompt"; }
        /**
         * Binding a different user than the stored one stops all LocationService work first. An
         * empty stored value means there was no earlier user.
         */
        @JavascriptInterface public void bindUser(String userId) { if (!bridgeReady || !LocationService.uuid(userId)) return; runOnUiThread(() -> { String storedUser = LocationService.prefs(MainActivity.this).getString("user", ""); if (!storedUser.isEmpty() && !storedUser.equals(userId) && LocationService.instance != null) LocationService.instance.stopAll(); LocationService.prefs(MainActivity.this).edit().putString("user", userId).apply(); }); }
        @JavascriptInterface public void start() { if (!bridgeReady) return; runOnUiThread(() -> { LocationService.prefs(MainActivity.this).edit().putBoolean("watching", true).apply(); ensureGps(); }); }
        /**
         * `watching` is written at once on the bridge thread; only maybeStop waits for the UI
         * thread.
         */
        @JavascriptInterface public void stop() { if (!bridgeReady) return; LocationService.prefs(MainActivity.this).edit().putBoolean("watching", false).apply(); runOnUiThread(() -> { if (LocationService.instance != null) LocationService.instance.maybeStop(); }); }
        @JavascriptInterface public String trackSnapshot(String id, String user) {
            // The stored track is returned only when its user_id matches; otherwise the string
            // "null" is returned.
            if (!bridgeReady) return "null"; JSONObject track = LocationService.readTrack(MainActivity.this, id);
            return track != null && track.optString("user_id").equals(user) ? track.toString() : "null";
        }
        @JavascriptInterface public void startTrack(String json) { if (!bridgeReady) return; runOnUiThread(() -> startTrackUi(json)); }
        /**
         * Input is limited to 2 000 000 chars, and both ids must be uuids. Another current track
         * that is recording gets stopped and marked paused_by_os. An existing track with this id
         * but another owner aborts the call. An existing track is kept and only its expires_at
         * changes: the request or now + 1 day, capped at now + 7 days (604 800 000 ms), so asking
         * for 30 days gives 7. `recording` is set only when the track is not paused_by_os.
         */
        void startTrackUi(String json) {
            if (!bridgeReady || json.length() > 2_000_000) return;
            try {
                JSONObject track = new JSONObject(json); String id = track.getString("id"), user = track.getString("user_id");
                if (!LocationService.uuid(id) || !LocationService.uuid(user)) return;
                String currentTrackId = LocationService.prefs(MainActivity.this).getString("trackId", ""); if (!currentTrackId.isEmpty() && !currentTrackId.equals(id)) {
                    JSONObject old = LocationService.readTrack(MainActivity.this, currentTrackId); if (old != null && old.optBoolean("recording")) { LocationService.writeTrack(MainActivity.this, old.put("recording", false).put("paused_by_os", true)); }
                }
                JSONObject existing = LocationService.readTrack(MainActivity.this, id); if (existing != null && !existing.optString("user_id").equals(user)) return;
                JSONObject value = existing != null ? existing : track; value.put("expires_at", Math.min(track.optLong("expires_at", System.currentTimeMillis() + 86400000L), System.currentTimeMillis() + 604800000L)); if (!value.optBoolean("paused_by_os")) value.put("recording", true); LocationService.writeTrack(MainActivity.this, value);
                // The new track becomes current, the service reloads, and GPS is ensured. Any
                // exception is reported as error code 2.
                LocationService.prefs(MainActivity.this).edit().putString("trackId", id).apply(); runOnUiThread(() -> { if (LocationService.instance != null) LocationService.instance.reload(); ensureGps(); });
            } catch (Exception e) { LocationService.error(2, "Nie udało się uruchomić natywnego zapisu trasy."); }
        }
        @JavascriptInterface public void resumeTrack(String id, String user) { if (!bridgeReady) return; runOnUiThread(() -> resumeTrackUi(id,user)); }
        void resumeTrackUi(String id, String user) {
            if (!bridgeReady) return;
            // Clears only paused_by_os and leaves `recording` as it is, for the owner only.
            try { JSONObject track = LocationService.readTrack(MainActivity.this, id); if (track != null && track.optString("user_id").equals(user)) LocationService.writeTrack(MainActivity.this, track.put("paused_by_os", false)); }
            catch (Exception ignored) {}
        }
        /**
         * Both end and pause stop recording. Only end also stamps ended_at as an ISO-8601 instant.
         */
        @JavascriptInterface public void endTrack(String id, String user) { setTrackState(id, user, true); }
        @JavascriptInterface public void pauseTrack(String id, String user) { setTrackState(id, user, false); }
        void setTrackState(String id, String user, boolean ended) { if (!bridgeReady) return; runOnUiThread(() -> setTrackStateUi(id,user,ended)); }
        void setTrackStateUi(String id, String user, boolean ended) {
            if (!bridgeReady) return;
            try {
                JSONObject track = LocationService.readTrack(MainActivity.this, id);
                // The owner is checked first. After writing, the service reloads the track and may
                // then stop.
                if (track != null && track.optString("user_id").equals(user)) { track.put("recording", false); if (ended) track.put("ended_at", java.time.Instant.now().toString()); LocationService.writeTrack(MainActivity.this, track); runOnUiThread(() -> { if (LocationService.instance != null) { LocationService.instance.reload(); LocationService.instance.maybeStop(); } }); }
            } catch (Exception ignored) {}
        }
        @JavascriptInterface public void logout() { if (!bridgeReady) return; runOnUiThread(() -> { if (LocationService.instance != null) LocationService.instance.stopAll(); }); }
    }
    class BoundaryApi {
        /**
         * Returns "ok" or a Polish error message. Input is limited to 1 000 000 chars and 3000
         * scope entries. The scope is decoded only to check it, and a decode failure counts as an
         * invalid boundary. expires_at is capped as for tracks. Once saved, the service reloads;
         * an enabled boundary ensures GPS, otherwise the alarm stops and the service may stop.
         */
        @JavascriptInterface public String configure(String json) {
            if (!bridgeReady) return "Brak aktywnego interfejsu";
            if (json.length() > 1_000_000) return "Za duży obszar alarmu";
            try { JSONObject value = new JSONObject(json); JSONArray scope = value.getJSONArray("scope"); if (scope.length() > 3000) return "Za dużo obszarów";
                LocationService.decode(scope); value.put("expires_at", Math.min(value.optLong("expires_at", System.currentTimeMillis() + 86400000L), System.currentTimeMillis() + 604800000L));
                LocationService.prefs(MainActivity.this).edit().putString("boundary", value.toString()).apply();
                runOnUiThread(() -> { if (LocationService.instance != null) LocationService.instance.reload();
                    if (value.optBoolean("enabled")) ensureGps(); else { AlarmSignal.stop(); if (LocationService.instance != null) LocationService.instance.maybeStop(); } });
                return "ok"; } catch (Exception e) { return "Nieprawidłowa granica alarmu"; }
        }
        @JavascriptInterface public void requestNotifications() { if (bridgeReady) runOnUiThread(() -> MainActivity.this.requestNotifications(() -> {})); }
        /**
         * The alarm fires at once. If notifications are not allowed, they are requested, and the
         * toast shows after the request resolves, whatever the answer.
         */
        @JavascriptInterface public void test() { if (bridgeReady) runOnUiThread(() -> { LocationService.alarm(MainActivity.this, "Test alarmu granicy — sygnał dźwiękowy i wibracje."); if (!notificationsAllowed()) MainActivity.this.requestNotifications(() -> Toast.makeText(MainActivity.this, "Dźwięk korzysta z głośności alarmów. Powiadomienia wymagają osobnej zgody.", Toast.LENGTH_LONG).show()); }); }
        /**
         * Reads the alarm stream volume; a volume of 0 gets a warning, otherwise it reports
         * current and maximum.
         */
        @JavascriptInterface public String soundStatus() { AudioManager audio = getSystemService(AudioManager.class); int volume = audio.getStreamVolume(AudioManager.STREAM_ALARM); return volume == 0 ? "Głośność alarmów wynosi 0 — zwiększ ją w telefonie." : "Głośność alarmu: " + volume + " / " + audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) + "."; }
        @JavascriptInterface public boolean allowed() { return notificationsAllowed(); }
    }
}
