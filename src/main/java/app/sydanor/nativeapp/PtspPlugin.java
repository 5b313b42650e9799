/*
 * Bridges the WebView's JavaScript to native Android features as a Capacitor plugin. Most methods
 * resolve or reject their PluginCall exactly once, some only after an asynchronous callback or a
 * short delay. Vibration and ringtone get a sixty-second auto-stop on one main-thread handler, and
 * screen sharing hands the capture permission to ScreenShareService through static fields and
 * streams frames back as events. Call audio and the native WebRTC session are driven by separate
 * calls keyed by a session id. vcMulai must create the session before vcOffer, vcAnswer, vcRemote,
 * vcIce, vcMute or vcDetak can find it.
 */
package app.sydanor.nativeapp;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "PtspNative")
public class PtspPlugin extends Plugin {

    /**
     * One main-looper handler holds both auto-stop timers, so their Runnables run on the UI thread
     * and can be cancelled independently by instance.
     */
    private final Handler hGetar = new Handler(Looper.getMainLooper());
    /**
     * Kept as fields because removeCallbacks matches by instance; a fresh method reference on each
     * call would be a new object and would never cancel the timer already posted.
     */
    private final Runnable hentiGetarOtomatis = this::hentikanGetar;
    private final Runnable hentiDeringOtomatis = DeringNative::henti;

    @PluginMethod
    public void ambilToken(PluginCall call) {
        try {
            // getInstance throws if Firebase is not initialised, which the outer catch turns into
            // a rejection; otherwise the listener settles the call once the token task completes.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    JSObject r = new JSObject();
                    r.put("token", task.getResult());
                    call.resolve(r);
                } else {
                    Exception e = task.getException();
                    // A failed task with no exception still rejects, using the fallback text
                    // instead of a null message.
                    call.reject("Token FCM gagal: " + (e != null ? e.getMessage() : "tidak diketahui"));
                }
            });
        } catch (Throwable t) {
            call.reject("Firebase belum aktif: " + t.getMessage());
        }
    }

    private void hentikanGetar() {
        GetarDering.henti(this.getContext());
    }

    @PluginMethod
    public void getar(PluginCall call) {
        // Getar cuma jalan kalau aplikasi di layar; kalau tidak, resolve tanpa getar.
        if (!AppState.foreground) { call.resolve(); return; }
        // Starting vibration first, then clearing any pending stop before posting a new one, makes
        // repeated calls extend the sixty-second window instead of stacking several stop timers.
        GetarDering.mulai(this.getContext());
        hGetar.removeCallbacks(hentiGetarOtomatis);
        hGetar.postDelayed(hentiGetarOtomatis, 60000L);
        call.resolve();
    }

    @PluginMethod
    public void hentiGetar(PluginCall call) {
        // Cancels the timer before stopping directly, so a stale timer cannot fire later against a
        // vibration started afterwards.
        hGetar.removeCallbacks(hentiGetarOtomatis);
        hentikanGetar();
        call.resolve();
    }

    @PluginMethod
    public void deringMulai(PluginCall call) {
        // Sama seperti getar: nada dering cuma jalan kalau aplikasi sedang dibuka.
        if (!AppState.foreground) {
            // When the app is not in the foreground nothing plays, yet the call still resolves
            // with ok true and ditunda true so the web side can tell it was deferred rather than
            // failed.
            JSObject r = new JSObject(); r.put("ok", true); r.put("ditunda", true); call.resolve(r); return;
        }
        // ok carries DeringNative.mulai's own result; the auto-stop timer is posted whether or not
        // it succeeded.
        boolean ok = DeringNative.mulai(this.getContext());
        hGetar.removeCallbacks(hentiDeringOtomatis);
        hGetar.postDelayed(hentiDeringOtomatis, 60000L);
        JSObject r = new JSObject(); r.put("ok", ok);
        call.resolve(r);
    }

    @PluginMethod
    public void deringHenti(PluginCall call) {
        // Cancelling first keeps the pending auto-stop from calling DeringNative.henti again after
        // a later deringMulai.
        hGetar.removeCallbacks(hentiDeringOtomatis);
        DeringNative.henti();
        call.resolve();
    }

    // ---- Berbagi layar ----
    @PluginMethod
    public void mulaiBagiLayar(PluginCall call) {
        try {
            android.media.projection.MediaProjectionManager mpm =
                (android.media.projection.MediaProjectionManager) getContext().getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE);
            // The intent opens the system screen-capture consent dialog; the string passed next
            // must equal the @ActivityCallback method name, because Capacitor routes the result to
            // it by name.
            android.content.Intent izin = mpm.createScreenCaptureIntent();
            startActivityForResult(call, izin, "hasilBagiLayar");
        } catch (Throwable e) {
            call.reject("Berbagi layar tidak tersedia: " + e.getMessage());
        }
    }

    // Panggilan kembali saat dialog izin layar ditutup. Di sinilah service baru dinyalakan.
    @ActivityCallback
    private void hasilBagiLayar(PluginCall call, ActivityResult result) {
        // Capacitor can deliver a null call here when the saved call is gone; with no call to
        // settle, the result is dropped.
        if (call == null) return;
        if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null) {
            call.reject("Berbagi layar dibatalkan");
            return;
        }
        // The consent data and result code are stored statically before the service starts, so
        // ScreenShareService can read them when it runs; the listener set next is how it reaches
        // this plugin.
        ScreenShareService.dataIzin = result.getData();
        ScreenShareService.kodeIzin = result.getResultCode();
        ScreenShareService.pendengar = new ScreenShareService.Pendengar() {
            // Each captured frame arrives as a base64 string with its size and is forwarded
            // unchanged as a "frameLayar" event with keys data, w and h.
            public void bingkai(String b64, int lebar, int tinggi) {
                JSObject o = new JSObject();
                o.put("data", b64); o.put("w", lebar); o.put("h", tinggi);
                PtspPlugin.this.notifyListeners("frameLayar", o);
            }
            public void berhenti() {
                PtspPlugin.this.notifyListeners("layarBerhenti", new JSObject());
            }
        };
        try {
            android.content.Intent svc = new android.content.Intent(getContext(), ScreenShareService.class);
            // startForegroundService is used because the service is started as a foreground
            // service, not a plain background one; a start failure rejects the call even though
            // consent was already granted.
            ContextCompat.startForegroundService(getContext(), svc);
            call.resolve();
        } catch (Throwable e) {
            call.reject("Layanan berbagi layar gagal: " + e.getMessage());
        }
    }

    @PluginMethod
    public void aturLayar(PluginCall call) {
        // Clamps the requested rate to 2 to 10 fps and converts it to a frame gap in milliseconds
        // with integer division: 6 gives 166, 30 is clamped to 10 and gives 100, 1 is raised to 2
        // and gives 500.
        Integer fps = call.getInt("fps", 6);
        int f = Math.max(2, Math.min(10, fps != null ? fps : 6));
        ScreenShareService.jedaMs = 1000 / f;
        call.resolve();
    }

    @PluginMethod
    public void hentiBagiLayar(PluginCall call) {
        // The listener is cleared before stopping the service, so any frame produced during
        // shutdown is not sent on to the web layer; stop errors are ignored and the call always
        // resolves.
        ScreenShareService.pendengar = null;
        try {
            getContext().stopService(new android.content.Intent(getContext(), ScreenShareService.class));
        } catch (Throwable ignored) {}
        call.resolve();
    }

    // ---- Google Sign-In (Credential Manager) ----
    @PluginMethod
    public void masukGoogle(PluginCall call) {
        // The web client id comes from the web layer and is required, since the Google option
        // cannot be built without it.
        String webClientId = call.getString("clientId", "");
        if (webClientId == null || webClientId.isEmpty()) { call.reject("Client ID Google kosong"); return; }
        if (getActivity() == null) { call.reject("Aplikasi belum siap"); return; }
        try {
            // The Credential Manager request needs an Activity to show its account picker, which
            // is why a null activity is rejected above.
            CredentialManager credentialManager = CredentialManager.create(getActivity());
            GetSignInWithGoogleOption opsi = new GetSignInWithGoogleOption.Builder(webClientId).build();
            GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(opsi)
                .build();
            // Callbacks run on the main executor; the CancellationSignal is not kept, so this
            // request is never cancelled from here.
            credentialManager.getCredentialAsync(
                getActivity(),
                request,
                new CancellationSignal(),
                ContextCompat.getMainExecutor(getContext()),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse hasil) {
                        Credential kred = hasil.getCredential();
                        // Only a custom credential of the Google ID token type is accepted; it
                        // resolves with the raw ID token under "credential" for the web layer to
                        // verify, and any other credential type rejects.
                        if (kred instanceof CustomCredential &&
                            GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(kred.getType())) {
                            try {
                                GoogleIdTokenCredential g = GoogleIdTokenCredential.createFrom(((CustomCredential) kred).getData());
                                JSObject r = new JSObject();
                                r.put("credential", g.getIdToken());
                                call.resolve(r);
                            } catch (Throwable e) {
                                call.reject("Token Google tidak terbaca: " + e.getMessage());
                            }
                        } else {
                            call.reject("Jenis kredensial tidak didukung");
                        }
                    }
                    @Override public void onError(GetCredentialException e) {
                        // The rejection message starts with the exception's type string so the web
                        // layer can tell user cancellation from other errors.
                        call.reject(e.getType() + ": " + e.getMessage());
                    }
                });
        } catch (Throwable t) {
            call.reject("Login Google gagal: " + t.getMessage());
        }
    }

    // ---- Izin notifikasi, layar penuh & optimasi baterai ----
    @PluginMethod
    public void cekIzin(PluginCall call) {
        android.content.Context ctx = this.getContext();
        boolean notifOn = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        // Android 14+: cek izin full-screen intent.
        boolean layarPenuhOk = true;
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                NotificationManager nm = (NotificationManager) ctx.getSystemService(
                        android.content.Context.NOTIFICATION_SERVICE);
                layarPenuhOk = nm.canUseFullScreenIntent();
            } catch (Throwable t) { layarPenuhOk = true; }
        }
        // Apakah aplikasi dikecualikan dari optimasi baterai.
        boolean bateraiOk = true;
        try {
            android.os.PowerManager pm = (android.os.PowerManager) ctx.getSystemService(android.content.Context.POWER_SERVICE);
            bateraiOk = pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Throwable t) { bateraiOk = true; }
        JSObject r = new JSObject();
        r.put("notifikasi", notifOn);
        r.put("layarPenuh", layarPenuhOk);
        r.put("baterai", bateraiOk);
        call.resolve(r);
    }

    @PluginMethod
    public void mintaIzinNotifikasi(PluginCall call) {
        android.content.Context ctx = this.getContext();
        // POST_NOTIFICATIONS exists only from API 33; on older versions nothing is requested and
        // notifications stay governed by the app settings.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                if (getActivity() != null) {
                    ActivityCompat.requestPermissions(getActivity(),
                        new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, MainActivity.REQ_IZIN);
                }
            }
        }
        // Resolves at once without waiting for the user's answer, since the grant result goes to
        // the activity under MainActivity.REQ_IZIN; call cekIzin afterwards to learn the outcome.
        call.resolve();
    }

    @PluginMethod
    public void bukaPengaturan(PluginCall call) {
        // jenis picks the screen: "layarPenuh" opens the full-screen intent page only on API 34
        // and above, otherwise falling through to notification settings; "baterai" asks for the
        // battery optimisation exemption; anything else, including a missing value, opens
        // notification settings.
        String jenis = call.getString("jenis", "notifikasi");
        android.content.Context ctx = this.getContext();
        android.content.Intent i;
        String pkg = ctx.getPackageName();
        if ("layarPenuh".equals(jenis) && Build.VERSION.SDK_INT >= 34) {
            // Langsung ke izin full-screen intent aplikasi.
            i = new android.content.Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + pkg));
        } else if ("baterai".equals(jenis)) {
            // Minta pengecualian dari optimasi baterai.
            i = new android.content.Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + pkg));
        } else {
            // Selain itu → arahkan ke halaman pengaturan notifikasi aplikasi.
            i = new android.content.Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
        }
        // NEW_TASK is needed because the intent starts from the plugin context rather than
        // directly from an Activity.
        i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        // If the chosen settings screen cannot be opened, the app details page is tried; if that
        // also fails the error is swallowed and the call still resolves.
        try { ctx.startActivity(i); } catch (Throwable t) {
            // Jalur cadangan: halaman detail aplikasi.
            try {
                android.content.Intent f = new android.content.Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + ctx.getPackageName()))
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(f);
            } catch (Throwable ignored) {}
        }
        call.resolve();
    }

    // ---- Panggilan suara — foreground service selama panggilan aktif ----
    @PluginMethod
    public void mulaiPanggilan(PluginCall call) {
        try {
            // The in-call flag is set before the service is started, so it stays set even when
            // starting CallKeepService throws; every failure is ignored and the call always
            // resolves.
            AppState.dalamPanggilan = true;
            android.content.Intent i = new android.content.Intent(this.getContext(), CallKeepService.class)
                .putExtra("video", Boolean.TRUE.equals(call.getBoolean("video", false)));
            ContextCompat.startForegroundService(this.getContext(), i);
        } catch (Throwable ignored) {}
        call.resolve();
    }

    // Atur rute suara (speaker atau tidak).
    @PluginMethod
    public void pakaiSpeaker(PluginCall call) {
        // "on" defaults to true, so a call without parameters routes audio to the speaker.
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
        try { RuteSuara.atur(this.getContext(), on); } catch (Throwable ignored) {}
        // Kembalikan hasil aktual setelah jeda singkat.
        final android.content.Context ctx = this.getContext();
        // Resolves after 600 ms with the RuteSuara.laporan text under "info"; if the report
        // throws, the call resolves with an empty object instead of rejecting.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                JSObject r = new JSObject();
                try { r.put("info", RuteSuara.laporan(ctx)); } catch (Throwable e) {}
                call.resolve(r);
            }
        }, 600);
    }

    // Nada tunggu (ringback) nyala/mati.
    @PluginMethod
    public void nadaTunggu(PluginCall call) {
        try {
            // Turning the tone on forces the route to be applied, applies "loud" (default true),
            // then starts NadaTunggu, and answers later with one combined info string.
            if (Boolean.TRUE.equals(call.getBoolean("on", false))) {
                // Terapkan rute suara dulu, lalu mulai nada; route+nada dilaporkan dalam 1 info.
                try { RuteSuara.paksaTerapkan(true); RuteSuara.atur(this.getContext(), Boolean.TRUE.equals(call.getBoolean("loud", true))); } catch (Throwable e) {}
                NadaTunggu.mulai();
            } else { NadaTunggu.henti(); call.resolve(); return; }
        } catch (Throwable e) {}
        final android.content.Context ctx = this.getContext();
        // After 800 ms "info" holds the tone status and the route report joined by " | ".
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                JSObject r = new JSObject();
                try { r.put("info", NadaTunggu.status() + " | " + RuteSuara.laporan(ctx)); } catch (Throwable e) {}
                call.resolve(r);
            }
        }, 800);
    }

    // Pulihkan rute suara ke kondisi normal.
    @PluginMethod
    public void pulihkanSuara(PluginCall call) {
        // Route restoration failures are swallowed, so this always resolves.
        try { RuteSuara.pulihkan(this.getContext()); } catch (Throwable e) {}
        call.resolve();
    }

    @PluginMethod
    public void akhiriPanggilan(PluginCall call) {
        // Tandai sesi panggilan berakhir dulu.
        AppState.dalamPanggilan = false;
        // Passes 800, whereas the JS-triggered panggilanBerakhir below passes 2500 to the same
        // MainActivity method.
        MainActivity.panggilanBerakhir(800);
        // Kembalikan rute suara, lalu hentikan service panggilan.
        try { RuteSuara.pulihkan(this.getContext()); } catch (Throwable e) {}
        // The service is stopped last, after the route has been restored.
        try { this.getContext().stopService(new android.content.Intent(this.getContext(), CallKeepService.class)); } catch (Throwable e) {}
        call.resolve();
    }

    /** Dipanggil JS saat panggilan berakhir. */
    @PluginMethod
    public void panggilanBerakhir(PluginCall call) {
        // Only notifies MainActivity; it does not clear AppState.dalamPanggilan, restore the route
        // or stop CallKeepService as akhiriPanggilan does.
        MainActivity.panggilanBerakhir(2500);
        call.resolve();
    }

    // Bereskan status panggilan, rute suara, dan service panggilan.
    static void bereskanPanggilan(android.content.Context ctx) {
        // Static so native code holding only a Context can tear a call down; each step has its own
        // try, so one failure does not skip the rest.
        try { AppState.dalamPanggilan = false; } catch (Throwable e) {}
        try { RuteSuara.pulihkan(ctx); } catch (Throwable e) {}
        try { ctx.stopService(new android.content.Intent(ctx, CallKeepService.class)); } catch (Throwable e) {}
    }

    // ======== Voice Call native (WebRTC) — JS hanya kirim/terima signaling ========

    @PluginMethod
    public void vcSiap(PluginCall call) {
        // mic reports the permission as it stood before any request; the request made below does
        // not wait, so a grant in that dialog appears only on a later vcSiap.
        boolean mic = ContextCompat.checkSelfPermission(this.getContext(), android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        // Izin RECORD_AUDIO: minta kalau belum ada; status mic dilaporkan ke JS.
        try {
            if (!mic && getActivity() != null) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.RECORD_AUDIO}, MainActivity.REQ_IZIN);
            }
        } catch (Throwable ignored) {}
        // ok is always true; the web layer must read mic to know whether recording is allowed.
        JSObject r = new JSObject(); r.put("ok", true); r.put("mic", mic); call.resolve(r);
    }

    @PluginMethod
    public void vcMulai(PluginCall call) {
        // A missing or empty session id rejects before any audio routing is changed.
        String sid = call.getString("sid");
        if (sid == null || sid.isEmpty()) { call.reject("sid kosong"); return; }
        boolean hp = Boolean.TRUE.equals(call.getBoolean("loud", false));
        try {
            // Terapkan rute suara sesuai pilihan "loud".
            RuteSuara.paksaTerapkan(true);
            RuteSuara.atur(this.getContext(), hp);
            // The "ice" array is handed to VoiceCall as given, and the Pengirim lets the session
            // emit named events to JavaScript, which is how offers, candidates and state changes
            // reach the signalling layer.
            VoiceCall.mulai(this.getContext(), sid, call.getArray("ice"), new VoiceCall.Pengirim() {
                public void kirim(String nama, JSObject isi) { PtspPlugin.this.notifyListeners(nama, isi); }
            });
            call.resolve();
        } catch (Throwable e) { call.reject("vcMulai gagal: " + e.getMessage()); }
    }

    @PluginMethod
    public void vcOffer(PluginCall call) {
        // Sessions are looked up by "sid"; an unknown id rejects with "sesi tidak ada" instead of
        // creating one.
        VoiceCall sesi = VoiceCall.cari(call.getString("sid", ""));
        if (sesi == null) { call.reject("sesi tidak ada"); return; }
        // The call stays pending until VoiceCall invokes ok or gagal; iceRestart defaults to
        // false.
        sesi.buatOffer(Boolean.TRUE.equals(call.getBoolean("iceRestart", false)), new VoiceCall.Hasil() {
            public void ok(String sdp) { JSObject r = new JSObject(); r.put("sdp", sdp); call.resolve(r); }
            public void gagal(String msg) { call.reject(msg); }
        });
    }

    @PluginMethod
    public void vcAnswer(PluginCall call) {
        VoiceCall sesi = VoiceCall.cari(call.getString("sid", ""));
        if (sesi == null) { call.reject("sesi tidak ada"); return; }
        // Same lookup and settling as vcOffer, but it produces an answer SDP.
        sesi.buatAnswer(new VoiceCall.Hasil() {
            public void ok(String sdp) { JSObject r = new JSObject(); r.put("sdp", sdp); call.resolve(r); }
            public void gagal(String msg) { call.reject(msg); }
        });
    }

    @PluginMethod
    public void vcRemote(PluginCall call) {
        VoiceCall sesi = VoiceCall.cari(call.getString("sid", ""));
        if (sesi == null) { call.reject("sesi tidak ada"); return; }
        // type and sdp default to empty strings; ok's SDP argument is ignored and the call
        // resolves with no data.
        sesi.setRemote(call.getString("type", ""), call.getString("sdp", ""), new VoiceCall.Hasil() {
            public void ok(String sdp) { call.resolve(); }
            public void gagal(String msg) { call.reject(msg); }
        });
    }

    @PluginMethod
    public void vcIce(PluginCall call) {
        VoiceCall sesi = VoiceCall.cari(call.getString("sid", ""));
        // A candidate for an unknown session is dropped silently and the call still resolves, so
        // late candidates after a call ends cause no error.
        if (sesi != null) {
            // sdpMLineIndex falls back to 0 both when absent and when null.
            Integer lin = call.getInt("sdpMLineIndex", 0);
            sesi.tambahKandidat(call.getString("candidate", ""), call.getString("sdpMid", ""), lin != null ? lin : 0);
        }
        call.resolve();
    }

    @PluginMethod
    public void vcSpeaker(PluginCall call) {
        // Same pattern as pakaiSpeaker, but "loud" defaults to false and the report is taken after
        // 700 ms.
        final boolean hp = Boolean.TRUE.equals(call.getBoolean("loud", false));
        try {
            RuteSuara.paksaTerapkan(true);
            RuteSuara.atur(this.getContext(), hp);
        } catch (Throwable ignored) {}
        // Kembalikan hasil aktual setelah jeda singkat.
        final android.content.Context ctx = this.getContext();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() { JSObject r = new JSObject(); try { r.put("info", RuteSuara.laporan(ctx)); } catch (Throwable e) {} call.resolve(r); }
        }, 700);
    }

    @PluginMethod
    public void vcMute(PluginCall call) {
        VoiceCall sesi = VoiceCall.cari(call.getString("sid", ""));
        // Mute and heartbeat are no-ops for an unknown session id, and both always resolve.
        if (sesi != null) sesi.bisukan(Boolean.TRUE.equals(call.getBoolean("mute", false)));
        call.resolve();
    }

    @PluginMethod
    public void vcDetak(PluginCall call) {
        VoiceCall sesi = VoiceCall.cari(call.getString("sid", ""));
        if (sesi != null) sesi.detak();
        call.resolve();
    }

    @PluginMethod
    public void vcAkhiri(PluginCall call) {
        String sid = call.getString("sid", "");
        // With "alih" true the session is ended through akhiriAlih and the audio route is restored
        // here; a plain end calls akhiri only and leaves the route untouched.
        if (Boolean.TRUE.equals(call.getBoolean("alih", false))) {
            // Sesi dialihkan: akhiri lewat akhiriAlih lalu pulihkan rute suara.
            VoiceCall.akhiriAlih(sid);
            try { RuteSuara.pulihkan(this.getContext()); } catch (Throwable e) {}
        } else {
            VoiceCall.akhiri(sid);
        }
        call.resolve();
    }

    // ---- Unduh berkas lewat DownloadManager → folder Downloads ----
    @PluginMethod
    public void unduh(PluginCall call) {
        String url = call.getString("url", "");
        if (url == null || !url.startsWith("https://")) { call.reject("URL tidak valid"); return; }
        try {
            mulaiUnduh(this.getContext(), url, null, null, call.getString("namaFile"));
            call.resolve();
        } catch (Throwable t) {
            call.reject("Gagal mengunduh: " + t.getMessage());
        }
    }

    // URL unduhan hanya boleh dari server aplikasi sendiri (https serta host yang sama).
    static boolean urlDariServerSendiri(android.content.Context ctx, String url) {
        try {
            // Only scheme and host are compared, both case-insensitively; a null host on either
            // side, or any parse error, yields false.
            Uri u = Uri.parse(url);
            Uri s = Uri.parse(AppState.serverUrl(ctx));
            return u.getScheme() != null && u.getScheme().equalsIgnoreCase("https")
                    && u.getHost() != null && s.getHost() != null
                    && u.getHost().equalsIgnoreCase(s.getHost());
        } catch (Throwable t) { return false; }
    }

    /**
     * Static so it can be used from outside the plugin; userAgent and mime may be null, and
     * namaFile null or empty falls back to a name guessed from the URL and mime type.
     */
    static void mulaiUnduh(android.content.Context ctx, String url, String userAgent, String mime, String namaFile) {
        // Hanya URL dari server sendiri yang boleh diunduh.
        if (!urlDariServerSendiri(ctx, url)) {
            // Throwing instead of returning lets unduh turn the rejection into "Gagal mengunduh"
            // with this message.
            throw new IllegalArgumentException("URL unduhan bukan dari server aplikasi");
        }
        String nama = (namaFile != null && !namaFile.isEmpty()) ? namaFile : URLUtil.guessFileName(url, null, mime);
        // Bersihkan nama berkas supaya tidak bisa keluar dari folder Downloads.
        nama = nama.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceAll("^\\.+", "_");
        // Names longer than 120 characters keep their last 120, so the extension survives the cut.
        if (nama.length() > 120) nama = nama.substring(nama.length() - 120);   // simpan ekstensi di ekor
        if (nama.isEmpty()) nama = "berkas";
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        // Bawa cookie sesi + user-agent.
        String cookie = null;
        // The WebView's cookies for this URL are copied onto the request, so a download needing
        // the logged-in session can succeed; a CookieManager failure just sends no cookie.
        try { cookie = CookieManager.getInstance().getCookie(url); } catch (Throwable ignored) {}
        if (cookie != null) req.addRequestHeader("Cookie", cookie);
        if (userAgent != null) req.addRequestHeader("User-Agent", userAgent);
        if (mime != null && !mime.isEmpty()) req.setMimeType(mime);
        req.setTitle(nama);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saves into the public Downloads folder under the cleaned name, with a notification shown
        // during the download and after it completes.
        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nama);
        DownloadManager dm = (DownloadManager) ctx.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        dm.enqueue(req);
        Toast.makeText(ctx, "Mengunduh " + nama + "…", Toast.LENGTH_SHORT).show();
    }

    // Versi app nyata dari PackageManager.
    @PluginMethod
    public void versi(PluginCall call) {
        try {
            android.content.pm.PackageInfo pi = this.getContext().getPackageManager()
                    .getPackageInfo(this.getContext().getPackageName(), 0);
            // getLongVersionCode exists from API 28; older devices fall back to the int
            // versionCode field, which widens to long.
            long code = Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
            JSObject r = new JSObject();
            r.put("code", code);
            // A null versionName is sent as an empty string so the web layer always gets a string.
            r.put("name", pi.versionName == null ? "" : pi.versionName);
            call.resolve(r);
        } catch (Throwable t) {
            call.reject("Gagal membaca versi: " + t.getMessage());
        }
    }

    // Bagikan ke aplikasi lain (Android share sheet): teks/tautan, atau berkas (base64 → FileProvider).
    @PluginMethod
    public void bagikan(PluginCall call) {
        try {
            android.content.Context ctx = this.getContext();
            String teks = call.getString("teks", "");
            String url = call.getString("url", "");
            String judul = call.getString("judul", "");
            String b64 = call.getString("base64");
            String mime = call.getString("mime", "*/*");
            String namaFile = call.getString("namaFile", "berkas");

            android.content.Intent kirim = new android.content.Intent(android.content.Intent.ACTION_SEND);
            StringBuilder teksGabung = new StringBuilder();
            // Text and URL are joined with a newline, and the URL goes alone when there is no
            // text; if both are empty no EXTRA_TEXT is added.
            if (teks != null && !teks.isEmpty()) teksGabung.append(teks);
            if (url != null && !url.isEmpty()) {
                if (teksGabung.length() > 0) teksGabung.append("\n");
                teksGabung.append(url);
            }

            // A base64 payload switches the share from plain text to a file share, and the text
            // and subject are still attached.
            if (b64 != null && !b64.isEmpty()) {
                // Berkas: simpan ke cache/share lalu bagikan lewat FileProvider.
                java.io.File dir = new java.io.File(ctx.getCacheDir(), "share");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                // Every character outside letters, digits, dot, underscore, space and hyphen
                // becomes an underscore, so "laporan/2.pdf" is written as "laporan_2.pdf"; a file
                // of the same name is overwritten.
                java.io.File out = new java.io.File(dir, namaFile.replaceAll("[^A-Za-z0-9._ -]", "_"));
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
                    // Invalid base64 makes decode throw, which the outer catch turns into a "Gagal
                    // membagikan" rejection.
                    fos.write(android.util.Base64.decode(b64, android.util.Base64.DEFAULT));
                }
                // The authority is the package name plus ".fileprovider" and must match a
                // FileProvider declared for the app covering the cache share folder, or
                // getUriForFile throws.
                Uri uri = androidx.core.content.FileProvider.getUriForFile(
                        ctx, ctx.getPackageName() + ".fileprovider", out);
                kirim.setType((mime == null || mime.isEmpty()) ? "*/*" : mime);
                kirim.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                // The read grant lets the receiving app open the content URI without storage
                // permission.
                kirim.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                kirim.setType("text/plain");
            }

            if (teksGabung.length() > 0) kirim.putExtra(android.content.Intent.EXTRA_TEXT, teksGabung.toString());
            if (judul != null && !judul.isEmpty()) kirim.putExtra(android.content.Intent.EXTRA_SUBJECT, judul);

            // The chooser makes the user pick a target each time, and NEW_TASK is needed because
            // it starts from a non-Activity context.
            android.content.Intent pilih = android.content.Intent.createChooser(kirim, "Bagikan lewat");
            pilih.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(pilih);
            call.resolve();
        } catch (Throwable t) {
            call.reject("Gagal membagikan: " + t.getMessage());
        }
    }

    // ---- Jembatan aksi native → WebView ----
    void kirimAksi(String aksi, String jid, String roomId) {
        // Any of the three values may be null and is passed through as given.
        JSObject data = new JSObject();
        data.put("aksi", aksi);
        data.put("jid", jid);
        data.put("roomId", roomId);
        // The final true makes Capacitor retain the event until a listener is attached, so an
        // action raised before the web layer subscribes is still delivered.
        notifyListeners("aksiNative", data, true);
    }

}
