package app.sydanor.nativeapp;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Getar berulang selama panggilan masuk berdering, dengan pola yang sama dengan channel
 * panggilan. Aman dipanggil berkali-kali: mulai mengganti getar yang sedang berjalan dengan
 * pola dari awal, henti saat diam tidak berbuat apa-apa.
 */
final class GetarDering {
    private GetarDering() {}

    /** Pola getar channel panggilan (jeda, getar, jeda, ...). */
    static final long[] POLA = {0, 900, 400, 900, 400, 900, 400, 900};

    /**
     * Returns quietly when there is no vibrator, so callers need not check. Both methods are
     * synchronized, so a start and a stop never interleave.
     */
    static synchronized void mulai(Context c) {
        Vibrator v = (Vibrator) c.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null || !v.hasVibrator()) return;
        AudioAttributes aa = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        // Indeks ulang 0: pola diputar terus sampai henti dipanggil.
        if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createWaveform(POLA, 0), aa);
        else v.vibrate(POLA, 0, aa);
    }

    /**
     * cancel is not tied to POLA, so this also stops any other vibration this app started.
     */
    static synchronized void henti(Context c) {
        Vibrator v = (Vibrator) c.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) v.cancel();
    }
}
