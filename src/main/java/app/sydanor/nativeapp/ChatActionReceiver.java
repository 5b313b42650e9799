package app.sydanor.nativeapp;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import org.json.JSONObject;

/**
 * Tindakan notifikasi chat yang tidak membuka aplikasi:
 *   • BALAS  → teks dari RemoteInput langsung dikirim ke server.
 *   • DIBACA → percakapan ditandai dibaca di server dan notifikasi ditutup.
 * Pekerjaan jaringan dijalankan di thread terpisah dengan goAsync(). Bila
 * balasan gagal terkirim, notifikasi diterbitkan ulang dengan pesan kesalahan.
 */
public class ChatActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {
        final Context app = context.getApplicationContext();
        final String action = i.getAction();
        final String jid = i.getStringExtra("jid");
        final int notifId = i.getIntExtra("notifId", 0);
        final String kunci = i.getStringExtra("kunci") != null ? i.getStringExtra("kunci") : jid;
        if (jid == null || jid.isEmpty() || action == null) return;

        /* ── DIBACA ────────────────────────────────────────────────── */
        if ("app.sydanor.DIBACA".equals(action)) {
            final PendingResult pr = goAsync();
            new Thread(() -> {
                tandaiDibaca(app, jid);
                tutup(app, notifId);
                pr.finish();
            }).start();
            return;
        }

        /* ── BALAS ─────────────────────────────────────────────────── */
        if ("app.sydanor.BALAS".equals(action)) {
            Bundle in = RemoteInput.getResultsFromIntent(i);
            final CharSequence teks = (in == null) ? null
                    : in.getCharSequence(PtspFirebaseService.KEY_BALAS);
            final String balasan = (teks == null) ? "" : teks.toString().trim();
            if (balasan.isEmpty()) return;

            final PendingResult pr = goAsync();
            new Thread(() -> {
                String gagal = null;
                try {
                    JSONObject b = new JSONObject();
                    b.put("jid", jid);
                    b.put("pesan", balasan);
                    int kode = ServerApi.post(app, "/api/kirim", b.toString());
                    if (kode == 403) {
                        gagal = "⚠️ Balasan ditolak (tidak boleh mengirim ke percakapan ini)";
                    } else if (kode < 200 || kode >= 300) {
                        gagal = "⚠️ Balasan gagal terkirim, buka aplikasi lalu coba lagi";
                    }
                    // Sukses → tandai percakapan sudah dibaca di server.
                    if (gagal == null) tandaiDibaca(app, jid);
                } catch (Throwable e) {
                    gagal = "⚠️ Balasan gagal terkirim, buka aplikasi lalu coba lagi";
                }
                perbarui(app, jid, kunci, notifId, balasan, gagal);
                pr.finish();
            }).start();
        }
    }

    /** Terbitkan ulang notifikasi dengan balasan pengguna;
     *  bila gagal, tambahkan pesan kesalahan dari "Sistem". */
    private static void perbarui(Context app, String jid, String kunci, int notifId,
                                 String balasan, String gagal) {
        try {
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                if (!PtspFirebaseService.TAG_CHAT.equals(sbn.getTag()) || sbn.getId() != notifId) continue;
                NotificationCompat.MessagingStyle gaya =
                        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(sbn.getNotification());
                if (gaya == null) return;
                long now = System.currentTimeMillis();
                if (gagal == null) {
                    gaya.addMessage(balasan, now, gaya.getUser());
                } else {
                    gaya.addMessage(gagal, now, new Person.Builder().setName("Sistem").build());
                }
                nm.notify(PtspFirebaseService.TAG_CHAT, notifId,
                        PtspFirebaseService.bangunChat(app, jid, kunci, notifId, gaya, true));
                return;
            }
        } catch (Throwable ignored) {}
    }

    /** Tandai percakapan dibaca di server; kegagalannya diabaikan. */
    private static void tandaiDibaca(Context app, String jid) {
        try {
            JSONObject b = new JSONObject();
            b.put("jid", jid);
            ServerApi.post(app, "/api/dibaca", b.toString());
        } catch (Throwable ignored) {}
    }

    private static void tutup(Context app, int notifId) {
        try {
            app.getSystemService(NotificationManager.class).cancel(PtspFirebaseService.TAG_CHAT, notifId);
            PtspFirebaseService.rapikanRingkasan(app);
        } catch (Throwable ignored) {}
    }
}
