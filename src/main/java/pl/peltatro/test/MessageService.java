/*
 * Runs a foreground service that polls a server for new messages in one search and raises an alert
 * notification when messages from other users arrive. The poll state is the "messageWatch" JSON in
 * LocationService.prefs: origin, search id, user id, expiry time and the "after" cursor, which
 * each successful poll advances. pollMessages runs on the main thread and hands the request to one
 * background thread. The background task then schedules the next poll two seconds later through
 * the main handler, so at most one request is in flight. Expired or unreadable watch data, a
 * missing cookie, an access-error status or a user mismatch stops the service.
 */
package pl.peltatro.test;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.CookieManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageService extends Service {
    /**
     * Main-thread handler that owns poll scheduling; busy is written only through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A single Runnable instance, so removeCallbacks(poll) can cancel any poll already queued.
     */
    private final Runnable poll = this::pollMessages;
    /**
     * Service-wide wake lock, created once, held for up to 24 hours and released in onDestroy.
     */
    private PowerManager.WakeLock receivingLock;
    private volatile boolean stopped = false;
    /**
     * True from when a request is queued until its finally block posts back, so polls never
     * overlap.
     */
    private boolean busy = false;

    /**
     * Creates two channels: a low-importance one for the ongoing status notification and a
     * high-importance one, with vibration and private lock-screen visibility, for message alerts.
     */
    @Override public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("mp-messages-running", "Odbiór wiadomości",
            NotificationManager.IMPORTANCE_LOW));
        NotificationChannel alerts = new NotificationChannel("mp-messages", "Wiadomości poszukiwań",
            NotificationManager.IMPORTANCE_HIGH);
        alerts.enableVibration(true);
        alerts.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(alerts);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // STOP comes from the "Wyłącz odbiór" action built below.
        if (intent != null && "STOP".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        PendingIntent stop = PendingIntent.getService(this, 45,
            new Intent(this, MessageService.class).setAction("STOP"),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, "mp-messages-running")
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle("Moje Poszukiwania — wiadomości aktywne")
            .setContentText("Odbiór wiadomości uczestników przez internet.")
            .setContentIntent(LocationService.open(this))
            .setOngoing(true).addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                "Wyłącz odbiór", stop).build());
        // Id 450 differs from the 451 used for message alerts, so an alert never replaces the
        // status notification.
        startForeground(450, builder.build());
        if (receivingLock == null) {
            receivingLock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PeltaTro:MessageReceiver");
        }
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, a 24-hour timeout; checking isHeld keeps a single
        // acquisition for the one release in onDestroy.
        if (!receivingLock.isHeld()) receivingLock.acquire(24L * 60L * 60L * 1000L);
        // Removing before posting means a repeated start triggers one immediate poll instead of a
        // second polling chain.
        handler.removeCallbacks(poll); handler.post(poll); return START_NOT_STICKY;
    }

    private void pollMessages() {
        // A running request reschedules itself when done, so a skipped call loses nothing.
        if (stopped || busy) return;
        SharedPreferences preferences = LocationService.prefs(this);
        String json = preferences.getString("messageWatch", "{}"); JSONObject initial;
        // optLong gives 0 for a missing expires_at, so an empty "{}" watch stops the service as
        // expired.
        try { initial = new JSONObject(json); if (initial.optLong("expires_at") <= System.currentTimeMillis()) { stopSelf(); return; } }
        catch (Exception ignored) { stopSelf(); return; }
        busy = true;
        executor.execute(() -> {
            HttpURLConnection connection = null;
            // Per-request wake lock with a 20-second timeout, released in finally.
            PowerManager.WakeLock lock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PeltaTro:Messages");
            lock.acquire(20000L);
            try {
                String origin = initial.getString("origin"), search = initial.getString("search_id"),
                    user = initial.getString("user_id"),
                    cookie = CookieManager.getInstance().getCookie(origin);
                // The request authenticates only with the WebView cookie stored for the origin.
                if (cookie == null) { handler.post(this::stopSelf); return; }
                // With no saved cursor the query is "?after=0".
                connection = (HttpURLConnection) new URL(origin + "/api/searches/" + search +
                    "/messages?after=" + initial.optString("after", "0")).openConnection();
                connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
                // Redirects are not followed, so a 3xx status takes the non-200 path and is
                // retried on the next poll.
                connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Cookie", cookie);
                connection.setRequestProperty("Accept", "application/json");
                int code = connection.getResponseCode();
                // These statuses stop the service; any other non-200 status just retries after the
                // delay.
                if (code == 401 || code == 403 || code == 404) { handler.post(this::stopSelf); return; }
                if (code != HttpURLConnection.HTTP_OK) return;
                JSONObject response = new JSONObject(new String(MainActivity.readAll(connection.getInputStream(),
                    1000000), StandardCharsets.UTF_8));
                // The response must name the same user the watch was made for.
                if (!user.equals(response.optString("user_id"))) { handler.post(this::stopSelf); return; }
                int received = 0; JSONArray rows = response.getJSONArray("rows");
                // Rows sent by this user still advance the cursor but do not count toward an
                // alert.
                for (int i = 0; i < rows.length(); i++) if (!user.equals(rows.getJSONObject(i).getString("sender_id"))) received++;
                // The watch was replaced while polling; leave the new one untouched.
                if (!json.equals(preferences.getString("messageWatch", "{}"))) return;
                // A missing cursor keeps the previous "after" value instead of resetting it to
                // "0".
                initial.put("after", response.optString("cursor", initial.optString("after", "0")));
                preferences.edit().putString("messageWatch", initial.toString()).apply();
                // Alerts only if at least one row came from another sender and the service has not
                // been destroyed meanwhile.
                if (received <= 0 || stopped) return;
                AlarmSignal.play(MessageService.this);
                // The "search" extra tells MainActivity which search to open; request code 451
                // with FLAG_UPDATE_CURRENT reuses one PendingIntent.
                PendingIntent open = PendingIntent.getActivity(this, 451,
                    new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("search", search),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = new Notification.Builder(this, "mp-messages")
                    .setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setContentTitle("Nowa wiadomość z poszukiwań")
                    .setContentText("Otwórz wiadomości, aby przeczytać lub odsłuchać.")
                    .setContentIntent(open)
                    .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build();
                // notify can throw SecurityException when notifications are not permitted; the
                // cursor is already saved, so the same messages do not alert again.
                try { getSystemService(NotificationManager.class).notify(451, notification); }
                catch (SecurityException ignored) {}
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
                if (lock.isHeld()) lock.release();
                // Runs on every outcome, including early returns and exceptions, so busy is always
                // cleared and the next poll is scheduled unless stopped.
                handler.post(() -> { busy = false; if (!stopped) handler.postDelayed(poll, 2000L); });
            }
        });
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * stopped is set first so a finally block posted later will not reschedule; shutdownNow
     * interrupts a request still running.
     */
    @Override public void onDestroy() {
        stopped = true;
        if (receivingLock != null && receivingLock.isHeld()) receivingLock.release();
        handler.removeCallbacksAndMessages(null); executor.shutdownNow(); super.onDestroy();
    }
}
