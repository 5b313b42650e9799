package app.sydanor.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * Penerima notifikasi dari server (FCM). Bentuk notifikasinya DIBANGUN SENDIRI:
 * judul = nama pengirim, isi = pesan, ada balas langsung dari panel, dan
 * notifikasi panggilan masuk yang berdering.
 */
public class PtspFirebaseService extends FirebaseMessagingService {

    // Channel yang sudah ada tak bisa diubah lewat kode pada Android 8+,
    // jadi pengaturan baru memakai id channel baru; versi lama dihapus.
    static final String CH_CHAT = "chat_v3";
    static final String CH_CALL = "panggilan_masuk_v3";
    static final long DERING_MS = 45000L;
    static final String GRUP_CHAT = "app.sydanor.GRUP_CHAT";
    static final String KEY_BALAS = "ptsp_balas";
    // Id tetap untuk notifikasi ringkasan grup chat.
    static final int ID_RINGKASAN = 28673;
    static final String TAG_CHAT = "chat";
    static final String TAG_CALL = "call";

    /** Room & waktu notifikasi panggilan terakhir, untuk menolak pemicu ganda. */
    private static String roomTerakhir = "";
    private static long waktuTerakhir = 0;

    // Token diserahkan langsung dari SISI NATIF (tanpa perantara WebView).
    @Override
    public void onNewToken(String token) {
        // Network I/O cannot run on the main thread. The token is not retried if the post fails.
        new Thread(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("token", token);
                ServerApi.post(getApplicationContext(), "/api/push/fcm", b.toString());
            } catch (Throwable ignored) {
                // Gagal senyap.
            }
        }).start();
    }

    // Dipanggil untuk pesan DATA. Pesan yang murni memuat blok "notification"
    // saat aplikasi di latar tidak sampai ke sini (sistem yang menampilkan).
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        // Messages without a data payload are ignored entirely.
        if (d == null || d.isEmpty()) return;
        String type = d.get("type");
        Context ctx = getApplicationContext();
        // A "call_end" ends the call whatever its kind, so one that also carries kind "call"
        // reaches the cleanup branch too.
        boolean waCall = "wa_call".equals(type) || "call".equals(d.get("kind"));

        if (waCall && !"call_end".equals(type)) {
            // ─── Alur PANGGILAN masuk ─────────────────────────────────────
            tampilkanPanggilan(ctx, d);
        } else if ("call_end".equals(type)) {
            // Panggilan berakhir: hentikan semuanya.
            batalkanPanggilan(ctx);
            IncomingCallActivity.tutup(nz(d.get("roomId")));
            MainActivity.panggilanBerakhir(1500);
        } else {
            // ─── Alur CHAT masuk ──────────────────────────────────────────────
            tampilkanChat(ctx, d);
        }
    }

    // ══════════════════════════════════════════════ panggilan
    static Uri nadaDering(Context ctx) {
        // A res/raw/nada_dering resource takes priority. Otherwise the device's default ringtone
        // is used.
        int r = AppState.res(ctx, "raw", "nada_dering");
        return r != 0
            ? Uri.parse("android.resource://" + ctx.getPackageName() + "/" + r)
            : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }

    /** Channel khusus panggilan: prioritas tinggi + nada dering. */
    static void buatChannelPanggilan(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // v3 sudah ada → tak perlu apa-apa.
        if (nm.getNotificationChannel(CH_CALL) != null) return;
        // Bebaskan slot v2 yang lama (kalau masih ada) supaya tak ada dua
        // channel panggilan menumpuk di pengaturan notifikasi.
        try { nm.deleteNotificationChannel("panggilan_masuk_v2"); } catch (Throwable ignored) {}

        NotificationChannel ch = new NotificationChannel(CH_CALL, "Panggilan masuk",
            NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Dering telepon suara / video dari warga dan petugas");
        AudioAttributes aa = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        ch.setSound(nadaDering(ctx), aa);
        ch.enableVibration(true);
        ch.setVibrationPattern(GetarDering.POLA);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setBypassDnd(false);
        nm.createNotificationChannel(ch);
    }

    /**
     * Pesan panggilan masuk. Kalau aplikasi SEDANG TERLIHAT, TIDAK ADA
     * notifikasi sama sekali. Notifikasi dibuat HANYA saat aplikasi di latar
     * atau tertutup.
     */
    static void tampilkanPanggilan(Context ctx, Map<String, String> d) {
        // This returns before the duplicate check, so a call seen while in the foreground does not
        // update roomTerakhir or waktuTerakhir.
        if (AppState.foreground) return;

        buatChannelPanggilan(ctx);
        String jid = nz(d.get("jid")), room = nz(d.get("roomId"));
        String nama = nz(d.get("nama")), akun = nz(d.get("akun"));
        boolean suara = "suara".equals(d.get("mode"));
        // Derived from the room, so every trigger for the same room replaces the same
        // notification. All calls with no roomId share the id of "call-". The request codes
        // id+1..id+3 below keep the four PendingIntents from overwriting one another.
        int id = ("call-" + room).hashCode();

        // Room yang sama dalam 5 dtk dianggap pemicu ganda dan diabaikan.
        long sekarang = System.currentTimeMillis();
        // These static fields live only as long as the process. After the process is killed, a
        // repeat for the same room within 5 s is shown again. Example: the same room at t=0 and
        // t=3000 ms is dropped, but at t=5000 ms it is shown.
        if (room.equals(roomTerakhir) && sekarang - waktuTerakhir < 5_000) return;
        roomTerakhir = room;
        waktuTerakhir = sekarang;

        // Tiga aksi berbeda: buka panel biasa / angkat langsung di aplikasi /
        // tolak tanpa membuka aplikasi sama sekali (receiver).
        PendingIntent openIntent = PendingIntent.getActivity(ctx, id,
            intentKeApp(ctx, jid, room, "angkat_atau_lihat", false),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent angkatIntent = PendingIntent.getActivity(ctx, id + 1,
            intentKeApp(ctx, jid, room, "angkat", true),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent tolakIntent = PendingIntent.getBroadcast(ctx, id + 2,
            intentTolak(ctx, room),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Layar penuh: aktivitas panggilan masuk.
        PendingIntent fullScreen = PendingIntent.getActivity(ctx, id + 3,
            IncomingCallActivity.buatIntent(ctx, jid, room, nama, akun, suara),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri nada = nadaDering(ctx);
        String judul = suara ? "📞 Panggilan suara masuk" : "📹 Panggilan video masuk";
        // Example: nama "Budi" with akun "Petugas" gives "Budi · Petugas". An akun equal to nama
        // is not repeated. With no nama, akun is used, then the service name.
        String isi = namaPenelepon(nama, akun);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_CALL)
            .setSmallIcon(ikonKecil(ctx))
            .setContentTitle(judul).setContentText(isi)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)            // tak bisa disapu — ini dering telepon
            .setAutoCancel(true)
            // Notifikasi hilang sendiri setelah 45 dtk.
            .setTimeoutAfter(DERING_MS)
            .setContentIntent(openIntent)
            .setFullScreenIntent(fullScreen, true)
            .addAction(0, "Tolak", tolakIntent)
            .addAction(0, "Angkat", angkatIntent);
        Bitmap big = ikonBesar(ctx);
        if (big != null) b.setLargeIcon(big);
        // On Android 8+ sound and vibration come only from the channel, so these builder values
        // apply just to older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setSound(nada, AudioManager.STREAM_RING).setVibrate(
                new long[]{0, 900, 400, 900, 400, 900});
        }
        Notification n = b.build();
        // Set on the built Notification because the builder has no setter for it. The sound
        // repeats until the notification is cancelled or times out.
        n.flags |= Notification.FLAG_INSISTENT; // dering diulang terus sampai dijawab
        try {
            ctx.getSystemService(NotificationManager.class).notify(TAG_CALL, id, n);
            // Vibration and the ring service start only if notify did not throw.
            GetarDering.mulai(ctx);
            DeringMasukService.mulai(ctx);
            // Getar dihentikan setelah 45 dtk.
            new Handler(Looper.getMainLooper()).postDelayed(
                () -> GetarDering.henti(ctx), DERING_MS);
        } catch (Throwable ignored) {}
    }

    /** Tolak tanpa membuka aplikasi: siaran ke CallActionReceiver untuk notifikasi room ini. */
    static Intent intentTolak(Context ctx, String room) {
        return new Intent(ctx, CallActionReceiver.class)
            .setAction("app.sydanor.TOLAK")
            .putExtra("roomId", room)
            .putExtra("notifId", ("call-" + room).hashCode());
    }

    /** Masih ada notifikasi panggilan yang berbunyi di bilah notifikasi? */
    static boolean adaPanggilanAktif(Context ctx) {
        try {
            StatusBarNotification[] notif =
                ctx.getSystemService(NotificationManager.class).getActiveNotifications();
            // Any call notification counts, whatever its room.
            for (StatusBarNotification s : notif) {
                if (TAG_CALL.equals(s.getTag())) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** Hentikan getar dan hapus semua notifikasi panggilan. */
    static void batalkanPanggilan(Context ctx) {
        GetarDering.henti(ctx);
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            for (StatusBarNotification s : nm.getActiveNotifications()) {
                // All call notifications are cancelled, not only those of one room.
                if (TAG_CALL.equals(s.getTag())) nm.cancel(TAG_CALL, s.getId());
            }
        } catch (Throwable ignored) {}
    }

    // ══════════════════════════════════════════════ chat
    static void buatChannelChat(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The same rule applies here: an existing chat channel is never reconfigured.
        if (nm.getNotificationChannel(CH_CHAT) != null) return;
        // v2 dari versi lama ikut dibersihkan.
        try { nm.deleteNotificationChannel("chat_v2"); } catch (Throwable ignored) {}
        NotificationChannel ch = new NotificationChannel(CH_CHAT, "Pesan chat",
            NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Pesan baru dari warga dan petugas");
        // Nada dari res/raw/notif bila ada, selain itu nada notifikasi bawaan.
        int r = AppState.res(ctx, "raw", "notif");
        AudioAttributes aa = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        ch.setSound(
            r != 0 ? Uri.parse("android.resource://" + ctx.getPackageName() + "/" + r)
                   : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), aa);
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 200, 100, 200});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    /** Pesan chat masuk: ditambahkan ke percakapan yang sudah tampil, bila ada. */
    static void tampilkanChat(Context ctx, Map<String, String> d) {
        // Aplikasi TERBUKA → tidak ada notifikasi.
        if (AppState.foreground) return;

        buatChannelChat(ctx);
        String jid = nz(d.get("jid")), nama = nz(d.get("nama")), body = nz(d.get("body"));
        if (nama.isEmpty()) nama = namaDariJudul(nz(d.get("title")));
        String tag = nz(d.get("tag"));
        if (tag.isEmpty()) tag = jid.isEmpty() ? "umum" : jid;
        // The tag falls back to the jid, then to "umum", so one conversation keeps one
        // notification id. Its messages are appended, not replaced.
        int id = tag.hashCode();

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Person pengirim = new Person.Builder().setName(nama).build();
        NotificationCompat.MessagingStyle ms = null;
        try {
            for (StatusBarNotification s : nm.getActiveNotifications()) {
                // Both the tag and the id must match. Otherwise a call notification or the group
                // summary with the same id would supply its history.
                if (!TAG_CHAT.equals(s.getTag()) || s.getId() != id) continue;
                // The earlier messages are read back from the displayed notification. This is the
                // only message history kept, and it is lost once the user dismisses the
                // notification.
                ms = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(
                    s.getNotification());
                break;
            }
        } catch (Throwable ignored) {}
        if (ms == null) {
            // No notification is shown yet, so a fresh history is started with the local user as
            // "Anda".
            ms = new NotificationCompat.MessagingStyle(
                new Person.Builder().setName("Anda").build());
        }
        // The new message is timestamped on arrival, not with the server's send time.
        ms.addMessage(body, System.currentTimeMillis(), pengirim);

        Notification n = bangunChat(ctx, jid, tag, id, ms, false);
        try {
            nm.notify(TAG_CHAT, id, n);
            // The summary is recounted after each post so its count includes the chat just added.
            rapikanRingkasan(ctx);
        } catch (Throwable ignored) {}
    }

    /**
     * Membangun notifikasi chat bergaya pesan (MessagingStyle) dengan kolom balas
     * langsung dan tombol baca.
     */
    static Notification bangunChat(Context ctx, String jid, String tag, int id,
                                   NotificationCompat.MessagingStyle ms, boolean bisu) {
        PendingIntent openIntent = PendingIntent.getActivity(ctx, id,
            intentKeApp(ctx, jid, "", "buka_chat", false),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Balas langsung dari panel notifikasi.
        RemoteInput ri = new RemoteInput.Builder(KEY_BALAS).setLabel("Balas").build();
        int balasFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // A reply PendingIntent must be mutable, because the system writes the typed text into it
        // under KEY_BALAS. Making it immutable on API 31+ would deliver an empty reply.
        if (Build.VERSION.SDK_INT >= 31) balasFlags |= PendingIntent.FLAG_MUTABLE; // field balasan disuntik sistem
        // The reply and the read action use request codes id and id+1. Their actions also differ,
        // so they never overwrite each other.
        PendingIntent balasIntent = PendingIntent.getBroadcast(ctx, id,
            new Intent(ctx, ChatActionReceiver.class).setAction("app.sydanor.BALAS")
                .putExtra("jid", jid).putExtra("kunci", tag).putExtra("notifId", id),
            balasFlags);
        NotificationCompat.Action balas = new NotificationCompat.Action.Builder(0, "Balas", balasIntent)
            .addRemoteInput(ri)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false)
            .setAllowGeneratedReplies(true)
            .build();
        PendingIntent baca = PendingIntent.getBroadcast(ctx, id + 1,
            new Intent(ctx, ChatActionReceiver.class).setAction("app.sydanor.DIBACA")
                .putExtra("jid", jid).putExtra("kunci", tag).putExtra("notifId", id),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Action tandaiBaca = new NotificationCompat.Action.Builder(
                0, "Tandai dibaca", baca)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false).build();

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_CHAT)
            .setSmallIcon(ikonKecil(ctx))
            .setStyle(ms)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setGroup(GRUP_CHAT)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setWhen(System.currentTimeMillis()).setShowWhen(true)
            .setAutoCancel(true)
            .setOnlyAlertOnce(bisu)
            .setContentIntent(openIntent)
            .addAction(balas).addAction(tandaiBaca);
        Bitmap big = ikonBesar(ctx);
        if (big != null) b.setLargeIcon(big);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !bisu) {
            b.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        }
        return b.build();
    }

    /**
     * Ringkasan tunggal grup chat: dihapus bila tak ada lagi percakapan,
     * selain itu diperbarui dengan jumlah percakapan yang tampil.
     */
    static void rapikanRingkasan(Context ctx) {
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            int n = 0;
            for (StatusBarNotification s : nm.getActiveNotifications()) {
                // The summary itself uses TAG_CHAT, so it is excluded from the count.
                if (TAG_CHAT.equals(s.getTag()) && s.getId() != ID_RINGKASAN) n++;
            }
            // Without any child conversation the summary is removed, so an empty group is never
            // left behind.
            if (n == 0) { nm.cancel(TAG_CHAT, ID_RINGKASAN); return; }
            Notification ring = new NotificationCompat.Builder(ctx, CH_CHAT)
                .setSmallIcon(ikonKecil(ctx))
                .setContentTitle("PTSP Kejari Batam")
                .setContentText(n + " percakapan baru")
                .setStyle(new NotificationCompat.InboxStyle()
                    .setSummaryText(n + " percakapan baru"))
                .setGroup(GRUP_CHAT).setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true).setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                // Tap ringkasan membuka daftar chat.
                .setContentIntent(PendingIntent.getActivity(ctx, ID_RINGKASAN,
                    intentKeApp(ctx, "", "", "buka_chat", false),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
            nm.notify(TAG_CHAT, ID_RINGKASAN, ring);
        } catch (Throwable ignored) {}
    }

    /** Ekstrak nama dari judul remote "💬 Pesan Baru: <nama>" (cara lama). */
    static String namaDariJudul(String title) {
        String t = title == null ? "" : title.trim();
        int i = t.indexOf("Pesan Baru:");
        // 11 is the length of "Pesan Baru:". For example, "💬 Pesan Baru: Budi" becomes " Budi",
        // and then "Budi" after trim.
        if (i >= 0) t = t.substring(i + 11);
        t = t.replace("💬", "").trim();
        // An empty or emoji-only title falls back to the service name.
        return t.isEmpty() ? "PTSP Kejari Batam" : t;
    }

    /**
     * Maksud ke MainActivity sebagai titik masuk AKSI NATIF:
     *   aksi berawalan "angkat" → ditandai sebagai aksi panggilan
     *   aksi="buka_chat"        → halaman daftar chat
     */
    static Intent intentKeApp(Context ctx, String jid, String room,
                               String aksi, boolean angkatLangsung) {
        Intent i = new Intent(ctx, MainActivity.class)
            .setAction("app.sydanor.BUKA." + aksi + "." + room + "." + jid)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("ptsp_aksi", aksi)
            .putExtra("ptsp_jid", jid)
            .putExtra("ptsp_room", room);
        // Both "angkat" and "angkat_atau_lihat" are marked as call actions.
        if (aksi.startsWith("angkat")) i.putExtra("ptsp_panggilan", true);
        return i;
    }

    // ── ikon ─────────────────────────────────────────────────────────────────
    static Bitmap ikonBesar(Context ctx) {
        int r = AppState.res(ctx, "drawable", "logo_notif");
        // Returns null when the drawable is missing, and callers then skip the large icon.
        if (r == 0) return null;
        try { return BitmapFactory.decodeResource(ctx.getResources(), r); }
        catch (Throwable t) { return null; }
    }

    static int ikonKecil(Context ctx) {
        // Versi logo PTSP, lalu cadangan ic_stat_ptsp, baru ikon bawaan sistem.
        int r = AppState.res(ctx, "drawable", "ic_stat_logo");
        if (r == 0) r = AppState.res(ctx, "drawable", "ic_stat_ptsp");
        // This fallback always exists, so the small icon is never 0.
        if (r == 0) r = android.R.drawable.sym_action_chat;
        return r;
    }

    static String namaPenelepon(String nama, String akun) {
        return !nama.isEmpty() ? nama + (akun.isEmpty() || akun.equals(nama) ? "" : " · " + akun)
            : (akun.isEmpty() ? "PTSP Kejari Batam" : akun);
    }

    static String nz(String s) { return s == null ? "" : s; }
}
