package app.sydanor.nativeapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service selama panggilan masuk berdering; memegang wakelock CPU
 * paling lama 55 detik. Saluran notifikasinya tanpa bunyi dan getaran.
 * Berhenti sendiri saat panggilan tidak aktif lagi, saat aplikasi di latar
 * depan, atau setelah 48 detik.
 */
public class DeringMasukService extends Service {

    static final String CH = "dering_berjalan_v1";
    static final int NID = 4712;

    private PowerManager.WakeLock wl;
    private final Handler h = new Handler(Looper.getMainLooper());
    private long mulaiMs;
    private boolean jalan = false;

    /** Mulai layanan; false bila foreground-service gagal dimulai. */
    static boolean mulai(Context c) {
        try { ContextCompat.startForegroundService(c, new Intent(c, DeringMasukService.class)); return true; }
        catch (Throwable th) { return false; }
    }

    /** Hentikan dari tempat mana pun. */
    static void hentikan(Context c) {
        try { c.stopService(new Intent(c, DeringMasukService.class)); } catch (Throwable ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (jalan) { mulaiMs = System.currentTimeMillis(); return START_NOT_STICKY; }
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm.getNotificationChannel(CH) == null) {
                    NotificationChannel ch = new NotificationChannel(CH, "Dering panggilan",
                            NotificationManager.IMPORTANCE_LOW);
                    ch.setSound(null, null);
                    ch.enableVibration(false);
                    nm.createNotificationChannel(ch);
                }
            }
            int tipe = (Build.VERSION.SDK_INT >= 34) ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE : 0;
            ServiceCompat.startForeground(this, NID, new NotificationCompat.Builder(this, CH)
                    .setSmallIcon(PtspFirebaseService.ikonKecil(this))
                    .setContentTitle("Panggilan masuk")
                    .setContentText("Berdering…")
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .build(), tipe);
        } catch (Throwable th) {
            stopSelf(); // startForeground ditolak OS
            return START_NOT_STICKY;
        }
        jalan = true;
        mulaiMs = System.currentTimeMillis();
        try {
            wl = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "ptsp:dering");
            wl.setReferenceCounted(false);
            wl.acquire(55_000L);
        } catch (Throwable ignored) {}
        h.postDelayed(periksa, 1000L);
        return START_NOT_STICKY;
    }

    private final Runnable periksa = new Runnable() {
        @Override public void run() {
            boolean waktuHabis = System.currentTimeMillis() - mulaiMs > 48_000L;
            boolean aktif = PtspFirebaseService.adaPanggilanAktif(DeringMasukService.this);
            if (waktuHabis || !aktif
                    || AppState.foreground) { stopSelf(); return; }
            h.postDelayed(this, 1000L);
        }
    };

    @Override
    public void onTimeout(int startId) { stopSelf(); }

    @Override
    public void onTimeout(int startId, int fgsType) { stopSelf(); }

    @Override
    public void onDestroy() {
        h.removeCallbacksAndMessages(null);
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Throwable ignored) {}
        if (!AppState.foreground && !DeringNative.aktif()) GetarDering.henti(this);
        try { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
