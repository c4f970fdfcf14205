/*
 * The boundary and message alarm: the platform's default alarm sound on the alarm stream and a
 * vibration, both played once. A play while the sound is still going starts nothing new.
 */
package pl.peltatro.test;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

final class AlarmSignal {
    private static final AudioAttributes ALARM = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    private static Ringtone ringtone;
    private static Vibrator vibrator;

    static synchronized void play(Context context) {
        if (ringtone != null && ringtone.isPlaying()) return;
        Context app = context.getApplicationContext();
        ringtone = RingtoneManager.getRingtone(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        if (ringtone != null) { ringtone.setAudioAttributes(ALARM); ringtone.play(); }
        vibrator = app.getSystemService(Vibrator.class);
        if (vibrator != null) vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 500, 250, 500, 250, 1000}, -1), ALARM);
    }

    static synchronized void stop() {
        if (ringtone != null) ringtone.stop();
        if (vibrator != null) vibrator.cancel();
        ringtone = null; vibrator = null;
    }
}
