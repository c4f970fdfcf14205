/*
 * Records short voice messages for MainActivity and reports each stage as an "mp-voice" JSON event
 * through MainActivity.emit. start stores the id and requests RECORD_AUDIO when needed, and
 * permission re-checks the grant before calling begin. begin records AAC/MPEG-4 audio into a temp
 * cache file, capped at 30 s and 230,000 bytes. stop ends the recording and, for a send of at
 * least 350 ms, emits the file as Base64 audio; release frees the recorder and deletes the file.
 */
package pl.peltatro.test;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

final class VoiceRecorder {
    final MainActivity activity;
    /**
     * Drives the progress ticks and the 30-second backup stop; stop, release and begin's error
     * path all clear its callbacks.
     */
    final Handler timer = new Handler(Looper.getMainLooper());
    MediaRecorder recorder;
    File file;
    String id;
    long started;
    long durationMs;
    /**
     * True from start until stop or a failure; blocks a second start and tells permission whether
     * a recording is pending.
     */
    boolean requested;
    /**
     * Ticks every 250 ms while a recorder exists; a null recorder ends the loop.
     */
    final Runnable progress = new Runnable() {
        @Override public void run() {
            if (recorder == null) return;
            event("progress", "", null);
            timer.postDelayed(this, 250);
        }
    };

    VoiceRecorder(MainActivity activity) { this.activity = activity; }

    void event(String type, String message, String audio) {
        try {
            // elapsed_ms is 0 before recording starts; duration_ms stays 0 until stop reads the
            // file metadata, or -1 if that fails.
            JSONObject event = new JSONObject().put("id", id == null ? "" : id).put("type", type)
                .put("message", message)
                .put("elapsed_ms", started > 0 ? SystemClock.elapsedRealtime() - started : 0)
                .put("duration_ms", durationMs);
            if (audio != null) event.put("audio", audio).put("audio_type", "audio/mp4");
            MainActivity.emit("mp-voice", event);
        } catch (Exception ignored) {}
    }

    void start(String requestedId) {
        // Ignored unless the bridge is ready, nothing is recording or pending, and the id passes
        // LocationService.uuid.
        if (!activity.bridgeReady || recorder != null || requested || !LocationService.uuid(requestedId)) return;
        id = requestedId; started = 0; durationMs = 0; requested = true;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 103);
        } else begin();
    }

    void permission() {
        // With nothing pending, only reports that the microphone is ready.
        if (!requested) event("ready", "Mikrofon gotowy. Przytrzymaj i mów.", null);
        else if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) begin();
        else { requested = false; event("error", "Zezwól aplikacji na dostęp do mikrofonu w ustawieniach telefonu.", null); }
    }

    void begin() {
        if (!requested || !activity.bridgeReady) return;
        try {
            file = File.createTempFile("message-voice-", ".m4a", activity.getCacheDir());
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // At 48 kbit/s, 30 seconds is about 48000 × 30 / 8 = 180,000 bytes, under the
            // 230,000-byte cap.
            recorder.setAudioEncodingBitRate(48000); recorder.setAudioSamplingRate(22050);
            recorder.setOutputFile(file.getAbsolutePath()); recorder.setMaxDuration(30000);
            recorder.setMaxFileSize(230000L);
            // Hitting either limit ends the recording and sends it.
            recorder.setOnInfoListener((notUsed, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                    what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) stop(true);
            });
            // started is set after start so elapsed time excludes setup.
            recorder.prepare(); recorder.start(); started = SystemClock.elapsedRealtime();
            event("started", "Nagrywanie. Puść, aby wysłać.", null);
            timer.post(progress);
            // Backup stop after 30 seconds, independent of the recorder's own limit.
            timer.postDelayed(() -> stop(true), 30000L);
        } catch (Exception e) { release(); requested = false;
            event("error", "Nie uruchomiono mikrofonu. Sprawdź uprawnienia i zamknij inne nagrywanie.", null); }
    }

    void stop(boolean send) {
        // Runs before the null check, so stop also cancels a start still waiting on permission.
        requested = false; timer.removeCallbacksAndMessages(null);
        MediaRecorder active = recorder; if (active == null) return;
        try {
            active.stop();
            // A 300 ms press, for example, is under 350 and yields a "hold longer" ready event
            // instead of audio.
            long duration = SystemClock.elapsedRealtime() - started;
            // Too short presses are treated as accidental and not sent.
            if (!send || duration < 350L) {
                event("ready", send ? "Przytrzymaj dłużej podczas mówienia." : "Nagranie anulowane.", null);
                return;
            }
            MediaMetadataRetriever metadata = new MediaMetadataRetriever();
            try { metadata.setDataSource(file.getAbsolutePath());
                // The metadata duration is a millisecond string; a null or unparsable value gives
                // -1.
                durationMs = Long.parseLong(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)); }
            catch (Exception ignored) { durationMs = -1; }
            finally { try { metadata.release(); } catch (Exception ignored) {} }
            try (InputStream in = new FileInputStream(file)) {
                // readAll gets a 240,000-byte limit, above the recorder's 230,000-byte cap;
                // NO_WRAP keeps the Base64 on one line.
                event("recorded", "Nagranie gotowe.", Base64.encodeToString(MainActivity.readAll(in, 240000), Base64.NO_WRAP));
            }
        } catch (Exception e) { event("error", "Nie zapisano nagrania. Przytrzymaj przycisk dłużej.", null); }
        finally { release(); }
    }

    void release() {
        timer.removeCallbacksAndMessages(null);
        if (recorder != null) { try { recorder.release(); } catch (Exception ignored) {} recorder = null; }
        if (file != null) { file.delete(); file = null; }
    }
}
