/*
 * Runs a foreground service that captures the screen through MediaProjection into a VirtualDisplay
 * backed by an ImageReader, then turns throttled frames into base64 JPEG for the static Pendengar.
 * The caller stores dataIzin and kodeIzin, the screen-capture permission result, before starting
 * the service; each start consumes dataIzin once. The notification's stop action, the projection's
 * onStop callback and every setup failure end through selesaiDanLapor, which reports berhenti at
 * most once per instance and stops the service; onDestroy then releases the capture objects. Frame
 * handling runs on its own HandlerThread.
 */
package app.sydanor.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ScreenShareService extends Service {

    /**
     * Action sent back to this service by the notification's stop button.
     */
    static final String AKSI_STOP = "app.sydanor.BAGI_LAYAR_STOP";
    static final String CH = "bagi_layar_v1";
    static final int NID = 4712;

    /**
     * bingkai is called on the capture thread; berhenti may come from the main thread or from that
     * thread.
     */
    interface Pendengar {
        void bingkai(String jpegB64, int lebar, int tinggi);
        void berhenti();
    }

    /**
     * Permission Intent, cleared as soon as a start reads it so it is used only once.
     */
    static volatile Intent dataIzin;
    static volatile int kodeIzin;
    static volatile Pendengar pendengar;
    /**
     * Minimum gap between delivered frames, reset to 170 ms on each start, i.e. at most about 5.9
     * frames per second.
     */
    static volatile long jedaMs = 170;

    private MediaProjection projection;
    private ImageReader reader;
    private VirtualDisplay display;
    private HandlerThread handlerThread;
    private Handler handler;
    private long terakhir = 0;
    /**
     * Guards selesaiDanLapor so the listener is told to stop only once.
     */
    private boolean selesai = false;

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && AKSI_STOP.equals(intent.getAction())) {
            selesaiDanLapor();
            return START_NOT_STICKY;
        }
        final Intent data = dataIzin;
        // Without a stored permission Intent, e.g. after a restart by the system, there is nothing
        // to capture.
        if (data == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        jedaMs = 170;
        dataIzin = null;

        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm.getNotificationChannel(CH) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CH, "Berbagi layar", NotificationManager.IMPORTANCE_LOW);
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            }
        }
        // Distinct request codes 1 and 2 keep the stop and open PendingIntents from replacing each
        // other.
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, ScreenShareService.class).setAction(AKSI_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent buka = PendingIntent.getActivity(this, 2,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // A result of 0 falls back to the system share icon below.
        int iconRes = AppState.res(this, "drawable", "ic_stat_ptsp");
        Notification notif = new NotificationCompat.Builder(this, CH)
                .setSmallIcon(iconRes != 0 ? iconRes : android.R.drawable.ic_menu_share)
                .setContentTitle("Layar Anda sedang dibagikan")
                .setContentText("Ketuk untuk kembali ke aplikasi")
                .setOngoing(true)
                .setContentIntent(buka)
                .addAction(0, "Hentikan", stop)
                .build();
        // The service enters the foreground with the media projection type before
        // getMediaProjection is called, which newer Android versions require.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ServiceCompat.startForeground(this, NID, notif,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NID, notif);
            }
        } catch (Throwable t) {
            selesaiDanLapor();
            return START_NOT_STICKY;
        }

        try {
            MediaProjectionManager pm = (MediaProjectionManager)
                    getSystemService(MEDIA_PROJECTION_SERVICE);
            projection = pm.getMediaProjection(kodeIzin, data);
            handlerThread = new HandlerThread("ptsp-layar");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());

            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    selesaiDanLapor();
                }
            }, handler);

            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) getSystemService(WINDOW_SERVICE))
                    .getDefaultDisplay().getRealMetrics(dm);
            // Shorter side capped at 720 px, dimensions kept even
            float skala = Math.min(1f, 720f / Math.min(dm.widthPixels, dm.heightPixels));
            // Example: a 1440x2960 screen gives skala 0.5 and a 720x1480 capture; clearing the low
            // bit turns an odd result such as 721 into 720.
            final int lebar = Math.max(2, ((int) (dm.widthPixels * skala)) & ~1);
            final int tinggi = Math.max(2, ((int) (dm.heightPixels * skala)) & ~1);

            // RGBA_8888 matches the ARGB_8888 bitmap copy in kirimBingkai; at most 2 images can be
            // held at once.
            reader = ImageReader.newInstance(lebar, tinggi, PixelFormat.RGBA_8888, 2);
            display = projection.createVirtualDisplay("ptsp-layar", lebar, tinggi,
                    dm.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    reader.getSurface(), null, handler);

            // The final capture size is captured by the lambda so every frame uses the same
            // dimensions.
            reader.setOnImageAvailableListener(r -> kirimBingkai(r, lebar, tinggi), handler);
        } catch (Throwable t) {
            selesaiDanLapor();
        }
        return START_NOT_STICKY;
    }

    /**
     * acquireLatestImage drops older queued frames, and frames that arrive within jedaMs of the
     * last sent one are skipped. Row padding is handled by building the bitmap at the padded width
     * and cropping: a row stride of 2944 bytes with pixel stride 4 gives 736 pixels, cropped to
     * 720.
     */
    private void kirimBingkai(ImageReader r, int lebar, int tinggi) {
        Image img = null;
        try {
            img = r.acquireLatestImage();
            if (img == null) return;
            long sekarang = System.currentTimeMillis();
            if (sekarang - terakhir < jedaMs) return;
            terakhir = sekarang;
            Image.Plane pl = img.getPlanes()[0];
            ByteBuffer buf = pl.getBuffer();
            int stride = pl.getRowStride() / pl.getPixelStride();
            Bitmap bmp = Bitmap.createBitmap(stride, tinggi, Bitmap.Config.ARGB_8888);
            bmp.copyPixelsFromBuffer(buf);
            Bitmap crop = (stride == lebar)
                    ? bmp : Bitmap.createBitmap(bmp, 0, 0, lebar, tinggi);
            ByteArrayOutputStream os = new ByteArrayOutputStream(64 * 1024);
            // JPEG quality 50 keeps each base64 frame small.
            crop.compress(Bitmap.CompressFormat.JPEG, 50, os);
            if (crop != bmp) crop.recycle();
            bmp.recycle();
            Pendengar p = pendengar;
            if (p != null) {
                p.bingkai(Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP), lebar, tinggi);
            }
        } catch (Throwable ignored) {
        } finally {
            // Every acquired image, including skipped ones, is closed so the reader's two slots
            // are freed for new frames.
            if (img != null) img.close();
        }
    }

    private void selesaiDanLapor() {
        if (selesai) return;
        selesai = true;
        Pendengar p = pendengar;
        if (p != null) p.berhenti();
        stopSelf();
    }

    /**
     * Detaches the frame listener first so no frame is handled during teardown, then releases the
     * display, stops the projection, closes the reader and lets the thread finish queued work.
     */
    @Override
    public void onDestroy() {
        selesai = true;
        try {
            if (reader != null) reader.setOnImageAvailableListener(null, null);
        } catch (Throwable ignored) {
        }
        try {
            if (display != null) display.release();
        } catch (Throwable ignored) {
        }
        try {
            if (projection != null) projection.stop();
        } catch (Throwable ignored) {
        }
        try {
            if (reader != null) reader.close();
        } catch (Throwable ignored) {
        }
        try {
            if (handlerThread != null) handlerThread.quitSafely();
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }
}
