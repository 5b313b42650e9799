package app.sydanor.nativeapp;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

/**
 * Pemutar nada dering berulang dengan MediaPlayer; memakai raw nada_dering
 * bila ada, selain itu nada dering bawaan perangkat.
 */
final class DeringNative {
    private DeringNative() {}

    private static MediaPlayer mp;

    static synchronized boolean aktif() {
        try { return mp != null && mp.isPlaying(); } catch (Throwable t) { return false; }
    }

    /** Mulai memutar; false bila gagal. */
    static synchronized boolean mulai(Context c) {
        if (aktif()) return true;
        henti();
        MediaPlayer pemutar = null;
        try {
            pemutar = new MediaPlayer();
            pemutar.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            int res = AppState.res(c, "raw", "nada_dering");
            if (res != 0) {
                AssetFileDescriptor afd = c.getResources().openRawResourceFd(res);
                try { pemutar.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); }
                finally { afd.close(); }
            } else {
                pemutar.setDataSource(c, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            }
            pemutar.setLooping(true);
            pemutar.prepare();
            pemutar.start();
            mp = pemutar;
            return true;
        } catch (Throwable th) {
            if (pemutar != null) try { pemutar.release(); } catch (Throwable ignored) {}
            henti();
            return false;
        }
    }

    static synchronized void henti() {
        try {
            if (mp != null) {
                try { mp.stop(); } catch (Throwable ignored) {}
                mp.release();
            }
        } catch (Throwable ignored) {}
        mp = null;
    }
}
