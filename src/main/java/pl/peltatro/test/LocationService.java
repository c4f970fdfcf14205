/*
 * Runs a foreground location service that takes GPS and network fixes, passes each accepted fix to
 * MainActivity as an event, adds throttled points to a track file, and raises an alarm when the
 * position comes near or leaves the boundary polygons. Its settings sit in the "native" shared
 * preferences: a "boundary" JSON, a "trackId" naming a track-<id>.json file in app storage, and a
 * "watching" flag. onStartCommand registers for updates and starts a wake lock that is renewed on
 * a timer. reload refreshes the cached boundary and track, onLocationChanged does the work for
 * each fix, and maybeStop ends the service once nothing is left to record or watch.
 */
package pl.peltatro.test;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationService extends Service implements LocationListener {
    public static final String GPS = "mp-gps";
    public static final String ALARM = "mp-boundary";
    /**
     * Set in onCreate and cleared in onDestroy; the renewal runnable compares against it so that a
     * service that has been replaced stops renewing its wake lock.
     */
    public static volatile LocationService instance;
    public static volatile long lastFixAt;
    /**
     * Time and accuracy of the latest accepted fix; an accuracy of -1 means no fix has been
     * accepted since the class loaded.
     */
    public static volatile float lastFixAccuracy = -1f;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager manager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Latest GPS-provider fix, used to decide whether a later network fix is worth processing.
     */
    private Location goodGps;
    private JSONObject boundary;
    private JSONObject track;
    /**
     * Indexed as [polygon][ring][point][x or y], with longitude first; when empty, boundary checks
     * are skipped entirely.
     */
    private double[][][][] polygons = new double[0][][][];
    /**
     * Kind of the last alarm raised ("outside" or "near"), or empty when the next near or outside
     * reading should alarm at once.
     */
    private String lastKind = "";
    private long lastAlarm = 0;
    /**
     * Fix time of the last boundary check, so a fix with the same or an earlier time is not
     * checked twice.
     */
    private long lastSample = 0;
    /**
     * Counts safe readings that clear the threshold by more than 10; any near or outside reading
     * sets it back to zero.
     */
    private int safe = 0;
    /**
     * Concatenated boundary settings from the last reload; a change resets the alarm state.
     */
    private String boundaryKey = "";

    static SharedPreferences prefs(Context context){return context.getSharedPreferences("native",MODE_PRIVATE);}

    /**
     * Runs on create and before each alarm so that both channels exist; the alarm channel vibrates
     * off 0, on 250, off 100, on 250, off 100, on 500 milliseconds.
     */
    static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(GPS, "Trwający pomiar GPS",
                NotificationManager.IMPORTANCE_LOW));
        NotificationChannel channel = new NotificationChannel(ALARM, "Alarm granicy terenu",
                NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 250, 100, 250, 100, 500});
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    static PendingIntent open(Context context) {
        // Request code 1 keeps this PendingIntent apart from the stop (2) and boundary (3) ones,
        // so FLAG_UPDATE_CURRENT does not overwrite their extras.
        return PendingIntent.getActivity(context, 1, new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void alarm(Context context, String message) {
        // The sound starts before the permission check, so it still plays on API 33+ when posting
        // notifications is not allowed.
        AlarmSignal.play(context);
        channels(context);
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        Notification notification = new Notification.Builder(context, ALARM)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("Moje Poszukiwania — alarm granicy")
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setContentIntent(openBoundary(context))
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE).build();
        // The fixed id 202 makes each new alarm replace the previous one rather than stack.
        context.getSystemService(NotificationManager.class).notify(202, notification);
    }

    static PendingIntent openBoundary(Context context){
        Intent open=new Intent(context,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            // Malformed stored JSON, or an id that does not match uuid, leaves the intent without
            // the "search" extra.
            String searchId=new JSONObject(prefs(context).getString("boundary","{}")).optString("search_id");
            if(uuid(searchId))open.putExtra("search",searchId);
        } catch (Exception ignored) {}
        return PendingIntent.getActivity(context,3,open,PendingIntent.FLAG_UPDATE_CURRENT|
                PendingIntent.FLAG_IMMUTABLE);
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        channels(this);
        manager = getSystemService(LocationManager.class);
        wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "PeltaTro:GPS");
        // Not reference counted, so the repeated acquire calls from onStartCommand and the renewal
        // need no matching releases, and the single release in onDestroy frees it.
        wakeLock.setReferenceCounted(false);
        reload();
    }

    private Notification ongoing() {
        // The STOP action comes back through onStartCommand, which calls stopAll.
        Intent stop = new Intent(this, LocationService.class).setAction("STOP");
        PendingIntent stopAction = PendingIntent.getService(this, 2, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, GPS)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Moje Poszukiwania — GPS aktywny")
                .setContentText("Pomiar lokalizacji. Zapis trasy i alarm według ustawień.")
                .setOngoing(true).setContentIntent(open(this))
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                        "Zatrzymaj GPS", stopAction).build()).build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopAll();
            return START_NOT_STICKY;
        }
        // Each start request goes to the foreground first, takes a 10-minute wake lock and
        // restarts the 5-minute renewal, so calling it again does not add a second timer.
        startForeground(101, ongoing());
        wakeLock.acquire(10 * 60 * 1000L);
        handler.removeCallbacks(renewal);
        handler.postDelayed(renewal, 5 * 60 * 1000L);
        reload();
        try {
            // Clears earlier registrations so that a repeated start does not deliver every fix
            // twice.
            manager.removeUpdates(this);
            boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            boolean coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            if (!fine && !coarse) throw new SecurityException("Brak zgody na GPS");
            // GPS needs fine permission and reports about every 1000 ms; network works with either
            // permission at 2000 ms; a minimum distance of 0 delivers fixes even when standing
            // still.
            if (fine && manager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            if (manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0, this);
            return START_STICKY;
        } catch (Exception e) {
            // Any failure, including missing permission, is reported with code 1, and stopAll then
            // turns the boundary and watching off.
            error(1, "Brak zgody lub wyłączona lokalizacja Androida.");
            stopAll();
            return START_NOT_STICKY;
        }
    }

    // Periodically renews the timed wake lock while this instance is still the active service.
    private final Runnable renewal = new Runnable() { public void run() {
        // maybeStop runs first so an idle service can end itself; renewing for 10 minutes every 5
        // minutes keeps the lock held between runs.
        maybeStop();
        if (instance == LocationService.this && wakeLock != null) {
            wakeLock.acquire(10 * 60 * 1000L);
            handler.postDelayed(this, 5 * 60 * 1000L);
        }
    }};

    /**
     * Synchronized with onLocationChanged so a fix never sees boundary and polygons from different
     * settings; bad JSON or a malformed scope falls back to no boundary.
     */
    public synchronized void reload() {
        try {
            boundary = new JSONObject(prefs(this).getString("boundary", "{}"));
            JSONArray scope = boundary.optJSONArray("scope");
            polygons = scope == null ? new double[0][][][] : decode(scope);
        } catch (Exception e) {
            boundary = new JSONObject();
            polygons = new double[0][][][];
        }
        // The track is read from its file again each time; a missing or non-UUID trackId gives
        // null, which turns off point recording.
        track = readTrack(this, prefs(this).getString("trackId", ""));
        String key=boundary.optString("scope")+boundary.optString("enabled")+boundary.optString("threshold")+
                boundary.optString("user_id")+boundary.optString("search_id");
        // State is reset only when the settings change, so the reload on each start command keeps
        // the alarm throttle running.
        if(!key.equals(boundaryKey)){boundaryKey=key;lastKind="";safe=0;lastSample=0;}
    }

    /**
     * Expects polygons of rings of [x, y] pairs; extra numbers in a pair are dropped, and a
     * missing or non-numeric element throws, which reload turns into no polygons.
     */
    static double[][][][] decode(JSONArray source) throws Exception {
        double[][][][] result = new double[source.length()][][][];
        for (int i = 0; i < source.length(); i++) {
            JSONArray polygon = source.getJSONArray(i);
            result[i] = new double[polygon.length()][][];
            for (int r = 0; r < polygon.length(); r++) {
                JSONArray ring = polygon.getJSONArray(r);
                result[i][r] = new double[ring.length()][2];
                for (int j = 0; j < ring.length(); j++) {
                    result[i][r][j][0] = ring.getJSONArray(j).getDouble(0);
                    result[i][r][j][1] = ring.getJSONArray(j).getDouble(1);
                }
            }
        }
        return result;
    }

    @Override public synchronized void onLocationChanged(Location location) {
        long now = System.currentTimeMillis();
        long fixAt=location.getTime();
        // Drops fixes older than 60 s, more than 5 s in the future, or without a non-negative
        // accuracy.
        if (now - fixAt > 60_000 || fixAt - now > 5_000 || !location.hasAccuracy() || location.getAccuracy() < 0) return;
        if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider()) && goodGps != null &&
                LocationQuality.skipNetwork(now,goodGps.getTime(),goodGps.getAccuracy(),location.getAccuracy()))
            return;
        // A GPS fix reaches this point only after passing the age and accuracy checks, so goodGps
        // is always a recent, usable fix.
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) goodGps = location;
        lastFixAt=fixAt;
        lastFixAccuracy=location.getAccuracy();
        try {
            MainActivity.emit("native-location", new JSONObject()
                    .put("latitude", location.getLatitude()).put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy()).put("timestamp", fixAt));
            try {
                // Points are added only while recording and before expires_at; a missing
                // expires_at means no expiry.
                if(track!=null&&track.optBoolean("recording")&&track.optLong("expires_at",Long.MAX_VALUE)>now){
                    JSONArray points=track.optJSONArray("points");
                    if(points==null){points=new JSONArray();track.put("points",points);}
                    // A fix stamped before started_at is recorded at started_at.
                    long at=Math.max(fixAt,Instant.parse(track.getString("started_at")).toEpochMilli());
                    long last=points.length()==0?0:Instant.parse(points.getJSONArray(points.length()-1)
                            .getString(3)).toEpochMilli();
                    // Needs accuracy of 100 or better and at least 10 s since the last point: with
                    // a point at 12:00:00, a fix at 12:00:08 is skipped and one at 12:00:10 is
                    // stored as [lon, lat, accuracy, ISO time].
                    if(location.getAccuracy()<=100&&at-last>=10_000)
                        if(points.length()<5000){
                            points.put(new JSONArray().put(location.getLongitude())
                                    .put(location.getLatitude()).put(location.getAccuracy())
                                    .put(Instant.ofEpochMilli(at).toString()));
                            // The whole track file is rewritten for every point added.
                            writeTrack(this,track);
                        }else{track.put("recording",false).put("paused_by_os",true);writeTrack(this,track);
                            MainActivity.emit("native-track-paused",new JSONObject()
                                    .put("message","Osiągnięto limit 5000 punktów trasy."));
                        }
                }
            } catch (Exception e) {
                MainActivity.emit("native-status", new JSONObject()
                        .put("message", "Nie zapisano punktu trasy. Sprawdź wolną pamięć telefonu."));
            }
            if (boundary != null && boundary.optBoolean("enabled") &&
                    boundary.optLong("expires_at", Long.MAX_VALUE) > now && polygons.length > 0
                    && fixAt > lastSample) {
                lastSample=fixAt;
                double d = BoundaryMath.distance(location.getLongitude(), location.getLatitude(), polygons);
                // The configured margin (default 30) plus the fix accuracy; for example 30 + 12
                // gives 42.
                double threshold = boundary.optDouble("threshold", 30) + location.getAccuracy();
                boolean inside = BoundaryMath.inside(location.getLongitude(), location.getLatitude(), polygons);
                // Safe only when inside and farther from the edge than the threshold plus GPS accuracy.
                String kind = (!inside && d > location.getAccuracy()) ? "outside" :
                        d > threshold && inside ? "safe" : "near";
                if (kind.equals("safe")) {
                    // Because of the short-circuit, safe counts up only when d exceeds threshold +
                    // 10 (52 in the example); after two such readings lastKind clears and the next
                    // near or outside reading alarms at once.
                    if (d > threshold + 10 && ++safe >= 2) lastKind = "";
                } else {
                    safe = 0;
                    // Alarms when first going outside, when lastKind is empty, or 45 s after the
                    // last alarm: near at 0 s, near again at 20 s is silent, near at 45 s alarms,
                    // and outside at 10 s alarms at once.
                    if (kind.equals("outside") && !lastKind.equals("outside") || lastKind.isEmpty() ||
                            now - lastAlarm >= 45_000) {
                        lastKind = kind;
                        lastAlarm = now;
                        String message = kind.equals("outside")
                                ? "Jesteś poza wybranym terenem poszukiwań. Sprawdź mapę."
                                : "Zbliżasz się do granicy terenu. Około " + Math.round(d) +
                                    " m; dokładność GPS ±" + Math.round(location.getAccuracy()) + " m.";
                        alarm(this, message);
                        MainActivity.emit("native-boundary-alert", new JSONObject().put("message", message));
                    }
                }
            }
            // After each fix, stops the service once the track and boundary have expired and
            // watching is off.
            maybeStop();
        } catch (Exception e) {
            // Code 2 covers failures in building events or in the boundary check; only track
            // storage errors are caught earlier.
            error(2, "Nie udało się zapisać punktu lub obliczyć granicy.");
        }
    }

    /**
     * Builds a one-line status from the cached track and boundary, the number of points and the
     * number of polygons.
     */
    public synchronized String diagnosticStatus() {
        return "Trasa: " + ((track != null && track.optBoolean("recording")) ? "aktywna" : "wyłączona") +
                "; punkty: " + ((track != null && track.optJSONArray("points") != null)
                        ? track.optJSONArray("points").length() : 0) +
                "; alarm: " + ((boundary != null && boundary.optBoolean("enabled")) ? "włączony" : "wyłączony") +
                "; obszary: " + polygons.length;
    }

    public synchronized void maybeStop() {
        boolean recording = track != null && track.optBoolean("recording") &&
                track.optLong("expires_at", Long.MAX_VALUE) > System.currentTimeMillis();
        boolean watching = boundary != null && boundary.optBoolean("enabled") &&
                boundary.optLong("expires_at", Long.MAX_VALUE) > System.currentTimeMillis();
        // The "watching" preference keeps the service alive even with no active track or boundary.
        if (!prefs(this).getBoolean("watching", false) && !recording && !watching) stopSelf();
    }

    public synchronized void stopAll() {
        AlarmSignal.stop();
        // Saves the boundary as disabled and the track as paused, so a later start or reload does
        // not resume them by itself.
        try { if (boundary != null) {
            boundary.put("enabled", false);
            prefs(this).edit().putString("boundary", boundary.toString()).apply();
        } } catch (Exception ignored) {}
        try { if (track != null) { track.put("recording", false).put("paused_by_os", true);
            writeTrack(this, track); } } catch (Exception ignored) {}
        prefs(this).edit().putBoolean("watching", false).apply();
        MainActivity.emit("native-service-stopped", new JSONObject());
        stopSelf();
    }

    /**
     * Failures while building the error event are ignored, since there is no other channel to
     * report them.
     */
    static void error(int code, String message) {
        try { MainActivity.emit("native-location-error", new JSONObject().put("code", code).put("message", message)); }
        catch (Exception ignored) {}
    }

    /**
     * Accepts any 36 characters of hex digits and hyphens; this also keeps path separators out of
     * track file names.
     */
    static boolean uuid(String value){return value!=null&&value.matches("[a-fA-F0-9-]{36}");}
    /**
     * Files over 2,000,000 bytes, unreadable files or invalid JSON give null rather than an error.
     */
    static synchronized JSONObject readTrack(Context context,String id){
        if(!uuid(id))return null;File file=new File(context.getFilesDir(),"track-"+id+".json");
        if(!file.exists()||file.length()>2_000_000)return null;
        try(FileInputStream input=new FileInputStream(file)){
            return new JSONObject(new String(MainActivity.readAll(input,2_000_000), StandardCharsets.UTF_8));
        }catch(Exception e){return null;}
    }
    /**
     * Writes a temporary file, syncs it to disk and renames it over the target, so a crash
     * mid-write leaves the previous file whole; a failed rename throws.
     */
    static synchronized void writeTrack(Context context,JSONObject value)throws Exception{
        String id=value.getString("id");if(!uuid(id))throw new Exception("Track id");
        File target=new File(context.getFilesDir(),"track-"+id+".json");
        File temporary=new File(context.getFilesDir(),"track-"+id+".tmp");
        try(FileOutputStream output=new FileOutputStream(temporary)){
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        if(!temporary.renameTo(target))throw new Exception("Track storage");
    }

    @Override public void onDestroy() {
        // Stops sound, notification, timer, wake lock and location updates before clearing
        // instance, so the renewal runnable sees the service as gone.
        AlarmSignal.stop();
        stopForeground(STOP_FOREGROUND_REMOVE);
        handler.removeCallbacks(renewal);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        try { manager.removeUpdates(this); } catch (Exception ignored) {}
        instance = null;
        super.onDestroy();
    }

    @Override public void onProviderEnabled(String p) {}
    /**
     * Code 2 is the same code used for failures inside onLocationChanged.
     */
    @Override public void onProviderDisabled(String p) { error(2, "Włącz lokalizację systemową Androida."); }
    @Override public void onStatusChanged(String p, int s, Bundle b) {}
    @Override public IBinder onBind(Intent i) { return null; }
}
