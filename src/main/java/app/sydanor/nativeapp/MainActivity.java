/*
 * Hosts the Capacitor bridge WebView and adapts it to call and chat notifications. onCreate
 * registers the plugin before the bridge is built, then sets up the WebView, the bar colours,
 * keyboard insets and back handling. It then starts a chain of prompts: runtime permissions first,
 * then the battery-optimisation exemption, then the full-screen-intent setting, which onResume
 * reaches through menungguLayarPenuh. Intents carrying ptsp_aksi are handled both at launch and in
 * onNewIntent. A call intent shows the activity over the lock screen and schedules cekKunci, which
 * sends the task back if the device is still locked, and each action is forwarded to JS. The
 * static sekarang lets panggilanBerakhir reach the live instance.
 */
package app.sydanor.nativeapp;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * continue the permission chain.
     */
    static final int REQ_IZIN = 7001;
    /**
     * Points at the live instance so static code can schedule work on it; onDestroy clears it only
     * if it still points to that same instance, so a newer activity is not unset by an older one.
     */
    private static volatile MainActivity sekarang;
    private static final boolean LAYAR_AMAN = false;
    /**
     * Time of the back press that showed the exit toast; 0 means no first press is pending.
     */
    private long terakhirBack = 0L;
    /**
     * Set when the battery-optimisation settings screen is opened, so onResume knows to open the
     * full-screen-intent screen once the user returns.
     */
    private boolean menungguLayarPenuh = false;

    /**
     * True only when a call intent arrived while the keyguard was locked; tutupBilaDariKunci reads
     * it and clears it.
     */
    private boolean dariKunci = false;
    private final Handler hKunci = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance is kept so removeCallbacks can cancel the pending check before it
     * is rescheduled.
     */
    private final Runnable cekKunci = this::tutupBilaDariKunci;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PENTING: daftarkan plugin SEBELUM super.onCreate()
        // karena super.onCreate() yang akan membuat WebView (bridge).
        // Plugin yang didaftarkan setelah itu tidak akan terpakai.
        registerPlugin(PtspPlugin.class);
        // The bridge and its WebView exist only after this call, so every setup step below that
        // uses getBridge() must follow it.
        super.onCreate(savedInstanceState);
        sekarang = this;
        siapkanWebView();
        siapkanTampilan();
        siapkanKeyboard();
        siapkanTombolBack();
        mintaSemuaIzin();
        // The launch intent goes through the same handler as onNewIntent, so a notification tap
        // that starts the activity is processed too.
        tanganiIntent(getIntent());
    }

    /**
     * Warna bar status & navigasi harus cocok dengan tampilan aplikasi
     * (tema terang), dan ikon-ikonnya dibuat gelap agar terbaca.
     */
    private void siapkanTampilan() {
        try {
            // One light colour is shared by the status bar, navigation bar and decor background so
            // their edges match.
            int warna = Color.parseColor("#F0F2F5");
            getWindow().setStatusBarColor(warna);
            getWindow().setNavigationBarColor(warna);
            getWindow().getDecorView().setBackgroundColor(warna);
            WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(getWindow(),
                    getWindow().getDecorView());
            if (c != null) {
                // true = ikon bar gelap untuk latar bar yang terang
                c.setAppearanceLightStatusBars(true);
                c.setAppearanceLightNavigationBars(true);
            }
        } catch (Throwable ig) {}
    }

    /**
     * Android tidak selalu menggeser WebView saat keyboard muncul.
     * Akibatnya bagian bawah chat bisa tertutup keyboard. Insets IME
     * diterapkan sebagai margin bawah WebView agar layout ikut naik.
     */
    private void siapkanKeyboard() {
        try {
            final WebView wv = getBridge().getWebView();
            // Turning off decor fitting makes the system hand insets to the listener below instead
            // of padding the window itself.
            WindowCompat.setDecorFitsSystemWindows(
                getWindow(), false);
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(wv, (v, insets) -> {
                androidx.core.graphics.Insets ins = insets.getInsets(
                    androidx.core.view.WindowInsetsCompat.Type.systemBars()
                    | androidx.core.view.WindowInsetsCompat.Type.displayCutout());
                androidx.core.graphics.Insets ime = insets.getInsets(
                    androidx.core.view.WindowInsetsCompat.Type.ime());
                android.view.ViewGroup.MarginLayoutParams lp =
                    (android.view.ViewGroup.MarginLayoutParams) v.getLayoutParams();
                lp.leftMargin = ins.left;
                lp.rightMargin = ins.right;
                lp.topMargin = ins.top;
                // The bottom margin takes the larger of the system bar and the keyboard height,
                // e.g. bar 48 px and keyboard 800 px gives 800; with the keyboard hidden it falls
                // back to 48.
                lp.bottomMargin = Math.max(ins.bottom, ime.bottom);
                v.setLayoutParams(lp);
                // Consuming the insets stops them reaching child views, so the content is not
                // inset a second time.
                return androidx.core.view.WindowInsetsCompat.CONSUMED;
            });
            // Requests an initial pass so the margins are set before any keyboard change occurs.
            androidx.core.view.ViewCompat.requestApplyInsets(wv);
        } catch (Throwable ig) {}
    }

    private void siapkanTombolBack() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                final WebView wv = getBridge().getWebView();
                if (wv == null) { moveTaskToBack(true); return; }
                // The script yields 'ya' when the page closed a top layer, 'tidak' when the page
                // function exists but closed nothing, and 'nol' when the function is missing or
                // throws.
                String js = "(function(){try{return "
                    + "(typeof tutupLapisanTeratas==='function')"
                    + "?(tutupLapisanTeratas()?'ya':'tidak'):'nol'}"
                    + "catch(e){return 'nol'}})()";
                wv.evaluateJavascript(js, hasil -> {
                    // evaluateJavascript returns a JSON-encoded string, e.g. "\"ya\"", so the
                    // quotes are stripped before comparing.
                    String h = hasil == null ? "" : hasil.replace("\"", "");
                    if ("ya".equals(h)) return;
                    // WebView history is used only when the page has no layer function; a 'tidak'
                    // answer skips history and goes straight to the double-press exit.
                    if ("nol".equals(h) && wv.canGoBack()) {
                        wv.goBack();
                        return;
                    }
                    long kini = System.currentTimeMillis();
                    // Two presses within 2000 ms leave the app, e.g. a first press at 10000 ms and
                    // a second at 11500 ms differ by 1500; the task is moved back, not finished,
                    // and the timer is reset.
                    if (kini - terakhirBack < 2000L) {
                        terakhirBack = 0L;
                        moveTaskToBack(true);
                    } else {
                        terakhirBack = kini;
                        Toast.makeText(MainActivity.this,
                            "Tekan sekali lagi untuk keluar",
                            Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Reschedules the lock-screen check delayMs from now, replacing any pending one; the post
     * keeps the handler calls on the main thread, and nothing happens when no instance is live.
     */
    static void panggilanBerakhir(final long delayMs) {
        final MainActivity act = sekarang;
        if (act == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            act.hKunci.removeCallbacks(act.cekKunci);
            act.hKunci.postDelayed(act.cekKunci, delayMs);
        });
    }

    /**
     * Acts only for a call that arrived while locked and is not marked active. dariKunci and the
     * lock-screen flags are cleared either way. Only when the keyguard is still locked are
     * ringing, vibration and the call notification stopped and the task sent back. If the keyguard
     * query throws, stillLocked stays false and only the flags are released.
     */
    private void tutupBilaDariKunci() {
        if (!dariKunci) return;
        // Jangan pernah menutup panggilan yang sudah ditandai aktif.
        if (AppState.dalamPanggilan) return;
        boolean stillLocked = false;
        try {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            stillLocked = km != null && km.isKeyguardLocked();
        } catch (Throwable ignored) {}
        dariKunci = false;
        lepasTandaLayarKunci();
        if (!stillLocked) return;

        try { DeringNative.henti(); } catch (Throwable ignored) {}
        try { GetarDering.henti(getApplicationContext()); } catch (Throwable ignored) {}
        try { PtspFirebaseService.batalkanPanggilan(getApplicationContext()); } catch (Throwable ignored) {}

        // Pindahkan tugas ke belakang, bukan menutupnya.
        moveTaskToBack(true);
    }

    private void lepasTandaLayarKunci() {
        try {
            // API 27+ has activity methods for these flags; older versions clear the equivalent
            // window flags instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(false);
                setTurnScreenOn(false);
            } else {
                getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                  | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Throwable ignored) {}
    }

    @Override
    public void onDestroy() {
        // Dropping every pending message prevents cekKunci from running on a destroyed activity.
        hKunci.removeCallbacksAndMessages(null);
        if (sekarang == this) sekarang = null;
        super.onDestroy();
    }

    /**
     * Minta kamera + mikrofon + lokasi sekaligus.
     * Poster panggilan butuh POST_NOTIFICATIONS (Android 13+),
     * audio Bluetooth butuh BLUETOOTH_CONNECT (Android 12+).
     * Juga minta agar aplikasi dikecualikan dari optimasi baterai,
     * lalu minta izin layar penuh (USE_FULL_SCREEN_INTENT, wajib di Android 14+).
     */
    private void mintaSemuaIzin() {
        // Anti-loop: gunakan SharedPreferences untuk hitung berapa kali
        // minta izin. Maksimal 3 kali.
        android.content.SharedPreferences pref =
            getSharedPreferences("ptsp", MODE_PRIVATE);
        // Persisted count of permission prompts; once it reaches 3, missing permissions are no
        // longer requested and the chain moves on to the battery step, e.g. hitung 3 with camera
        // denied goes straight to izinLatarBelakang.
        int hitung = pref.getInt("minta_izin", 0);

        java.util.List<String> x = new java.util.ArrayList<>();
        java.util.List<String> s = new java.util.ArrayList<>();
        s.add(Manifest.permission.CAMERA);
        s.add(Manifest.permission.RECORD_AUDIO);
        s.add(Manifest.permission.ACCESS_FINE_LOCATION);
        s.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            s.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            s.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        // Only permissions not yet granted are requested; when all are granted, the battery step
        // runs immediately.
        for (String p : s) {
            if (ContextCompat.checkSelfPermission(this, p)
                    != PackageManager.PERMISSION_GRANTED) x.add(p);
        }
        if (!x.isEmpty() && hitung < 3) {
            // The counter is raised before the dialog is shown, so a prompt counts even if the
            // user dismisses it.
            pref.edit().putInt("minta_izin", hitung + 1).apply();
            ActivityCompat.requestPermissions(this,
                x.toArray(new String[0]), REQ_IZIN);
        } else {
            izinLatarBelakang();
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] hasil) {
        super.onRequestPermissionsResult(code, perms, hasil);
        // Any answer, granted or denied, continues the chain to the battery-optimisation step.
        if (code == REQ_IZIN) {
            // Setelah user menjawab izin dasar, lanjut ke
            // layar optimasi baterai.
            izinLatarBelakang();
        }
    }

    private void izinLatarBelakang() {
        // Minta agar aplikasi tidak di-throttle oleh system optimisation.
        // Izin layar penuh diminta setelah kembali dari layar ini (onResume).
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // When the app is already exempt, or the service is unavailable or throws, the code
            // falls through directly to the full-screen-intent step.
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                menungguLayarPenuh = true;
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()));
                startActivity(i);
                // Returning here defers izinLayarPenuh until onResume, after the user comes back
                // from settings.
                return;
            }
        } catch (Throwable ignored) {}
        izinLayarPenuh();
    }

    private void izinLayarPenuh() {
        // Wajib di Android 14 (API 34+) untuk tampilkan activity saat layar
        // terkunci. User harus izinkan manual via setting.
        try {
            // Only on API 34+, and only when the permission is missing, is the settings screen
            // opened; otherwise nothing happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (nm != null && !nm.canUseFullScreenIntent()) {
                    Intent i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                }
            }
        } catch (Throwable ignored) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one.
        setIntent(intent);
        tanganiIntent(intent);
    }

    private void siapkanWebView() {
        WebView wv = getBridge().getWebView();
        WebSettings ws = wv.getSettings();
        // Lets media start playing without a tap in the page.
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setGeolocationEnabled(true);
        ws.setDomStorageEnabled(true);
        // A fixed text zoom makes the page ignore the system font scale.
        ws.setTextZoom(100);
        ws.setAllowFileAccess(false);

        // blob:/data: tidak bisa diunduh lewat DownloadManager.
        wv.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (url == null) return;
            // blob: and data: URLs get a toast instead of a download; other URLs go to
            // PtspPlugin.mulaiUnduh with a filename guessed from the URL, the content disposition
            // and the MIME type.
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                Toast.makeText(this, "Berkas ini tidak bisa diunduh langsung. Buka lewat tombol unduh di dalam chat.", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                String namaFile = URLUtil.guessFileName(url, contentDisposition, mimeType);
                PtspPlugin.mulaiUnduh(MainActivity.this, url, userAgent, mimeType, namaFile);
            } catch (Throwable t) {
                Toast.makeText(MainActivity.this, "Gagal mengunduh: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Ketika user tap notifikasi:
     *  - extras 'ptsp_panggilan' = true -> bangunkan layar, tampil di atas layar kunci
     *  - aksi 'buka_chat' -> hapus notifikasi chat itu dari tray
     *
     * Aksi beserta 'ptsp_jid' dan 'ptsp_room' lalu dikirim ke JS
     * lewat plugin PtspNative.
     */
    private void tanganiIntent(Intent intent) {
        if (intent == null) return;
        String aksi = intent.getStringExtra("ptsp_aksi");
        // Intents without ptsp_aksi, such as a plain launcher start, are ignored entirely.
        if (aksi == null) return;
        String jid = intent.getStringExtra("ptsp_jid");
        String room = intent.getStringExtra("ptsp_room");
        boolean panggilan = intent.getBooleanExtra("ptsp_panggilan", false);

        if (panggilan) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            } else {
                getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                  | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                KeyguardManager km =
                    (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // Records whether the call arrived over a locked keyguard; a failed query counts
                // as not locked.
                dariKunci = km != null && km.isKeyguardLocked();
            } catch (Throwable ignored) { dariKunci = false; }
            hKunci.removeCallbacks(cekKunci);
            // The check runs 51 s later only when the device was locked, and any earlier pending
            // check was cancelled just before.
            if (dariKunci) hKunci.postDelayed(cekKunci, 51_000);
            // Hentikan notifikasi dering panggilan.
            PtspFirebaseService.batalkanPanggilan(getApplicationContext());
        } else if ("buka_chat".equals(aksi)) {
            // Tap notifikasi pesan chat: hapus HANYA notif chat itu sendiri
            // dari tray, agar notif panggilan yang masih dering tetap ada.
            try {
                NotificationManager nm = getSystemService(NotificationManager.class);
                if (jid != null && !jid.isEmpty()) {
                    // Cancels only the notification posted under TAG_CHAT with id jid.hashCode();
                    // a null or empty jid cancels nothing, and a null manager throws into the
                    // catch below.
                    nm.cancel(PtspFirebaseService.TAG_CHAT, jid.hashCode());
                }
                PtspFirebaseService.rapikanRingkasan(getApplicationContext());
            } catch (Throwable ignored) {}
        }

        // Kirim event ke JS via bridge plugin -> agar membuka panel obrolan/panggilan.
        com.getcapacitor.PluginHandle ph = getBridge().getPlugin("PtspNative");
        // The action reaches JS only when the plugin is registered under that name and is a
        // PtspPlugin; a null jid or room is sent as an empty string.
        if (ph != null && ph.getInstance() instanceof PtspPlugin) {
            ((PtspPlugin) ph.getInstance()).kirimAksi(aksi,
                jid != null ? jid : "",
                room != null ? room : "");
        }
        // Removing the action extra keeps the same stored intent from being handled a second time,
        // for example when onCreate reads getIntent again.
        intent.removeExtra("ptsp_aksi");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Published before the permission and ringing steps so other code sees the activity as
        // visible.
        AppState.foreground = true;
        if (menungguLayarPenuh) {
            menungguLayarPenuh = false;
            izinLayarPenuh();
        }
        try {
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                // Minta JS melanjutkan/memeriksa dering.
                wv.postDelayed(() -> wv.evaluateJavascript(
                    "try{window.ptspDeringLanjut&&window.ptspDeringLanjut()}catch(e){}"
                  + "try{window.ptspCekDering&&window.ptspCekDering()}catch(e){}", null), 800);
                // Sekali lagi setelah WebRTC / UI settle.
                wv.postDelayed(() -> wv.evaluateJavascript(
                    "try{window.ptspDeringLanjut&&window.ptspDeringLanjut()}catch(e){}"
                  + "try{window.ptspCekDering&&window.ptspCekDering()}catch(e){}", null), 3000);
            }
        } catch (Throwable ignored) {}
        // Bila masih ada panggilan aktif, ganti notifikasi dering dengan
        // dering & getar native selama maksimal 45 detik.
        try {
            Context ctx = getApplicationContext();
            // Whether a call is active is read before the old notification is cancelled, and
            // native ringing starts only in that case.
            boolean adaAktif = PtspFirebaseService.adaPanggilanAktif(ctx);
            PtspFirebaseService.batalkanPanggilan(ctx);  // selalu stop dering lama
            if (adaAktif) {
                DeringNative.mulai(ctx);
                GetarDering.mulai(ctx);
                // Native ringing and vibration are stopped after PtspFirebaseService.DERING_MS.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    DeringNative.henti();
                    GetarDering.henti(ctx);
                }, PtspFirebaseService.DERING_MS);
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public void onPause() {
        // The flag is cleared before super.onPause so it is already false during the rest of the
        // pause.
        AppState.foreground = false;
        super.onPause();
        // Simpan cookie ke disk saat pause.
        try { android.webkit.CookieManager.getInstance().flush(); }
        catch (Throwable ignored) {}

        // Saat panggilan aktif, lanjutkan lagi WebView agar JS/WebRTC
        // tidak berhenti.
        if (AppState.dalamPanggilan) {
            try {
                WebView wv = getBridge().getWebView();
                // resumeTimers is process-wide and restarts JS timers for every WebView, keeping
                // call code running while the activity is paused.
                if (wv != null) { wv.onResume(); wv.resumeTimers(); }
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Di luar panggilan, lepas tanda tampil di layar kunci dan
        // FLAG_KEEP_SCREEN_ON.
        if (!AppState.dalamPanggilan) lepasTandaLayarKunci();
    }
}
