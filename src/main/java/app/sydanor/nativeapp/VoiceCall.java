/*
 * Runs a single audio-only WebRTC peer connection natively and forwards its connection-state
 * changes and local ICE candidates to the page through a static sender. The static entry points
 * share one current call under the class lock. mulai builds the shared factory once, creates the
 * connection with a local audio track and starts a watchdog that ends the call when heartbeats
 * stop. Signalling is asynchronous: offer, answer and remote descriptions report back through
 * Hasil, and remote candidates that arrive before a remote description is set are queued and
 * replayed afterward. Teardown in tutupSemua runs at most once per call, and akhiri also schedules
 * a delayed cleanup that runs only if no call is current by then.
 */
package app.sydanor.nativeapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Panggilan suara satu-rekan bawaan memakai trek audio lokal dari webrtc-android. Semua event pc
 * (state, kandidat ICE) diteruskan ke WebView lewat {@link Pengirim}.
 */
final class VoiceCall {

    /** Pengirim event: (nama event Capacitor, payload). */
    interface Pengirim { void kirim(String event, JSObject data); }

    /** Hasil asinkron SDP/ICE: ok(sdp|null) / gagal(pesan). */
    interface Hasil { void ok(String sdp); void gagal(String pesan); }

    /**
     * The watchdog checks every 5 s, so a call whose last heartbeat was 31 s ago ends at the next
     * check; the real cutoff falls between 30 and about 35 s after the last heartbeat.
     */
    private static final long BATAS_DETAK_MS = 30_000;
    /**
     * mulai cancels this pending cleanup, so a new call started within 1.5 s of akhiri keeps the
     * cleanup from running.
     */
    private static final long TUNDA_BERSIH_MS = 1500;

    /**
     * Watchdog checks, the delayed cleanup and every page event are posted here, so they run on
     * the main thread.
     */
    private static final Handler UTAMA = new Handler(Looper.getMainLooper());
    /**
     * Both statics are overwritten on each mulai, so events from any instance go to the most
     * recently given sender.
     */
    private static Context appCtx;
    private static Pengirim pengirim;
    private final Context appContext;
    private final String sid;

    private PeerConnection pc;
    private AudioSource sumber;
    private AudioTrack trek;
    private boolean tutup = false;
    // Candidate ICE yang datang sebelum setRemoteDescription rampung, ditahan lalu dilepas nanti.
    private boolean remoteSiap = false;
    /**
     * Guarded by its own monitor in tambahKandidat and lepasKandidatTertahan rather than by the
     * instance lock.
     */
    private final List<IceCandidate> kandidatTertahan = new ArrayList<>();
    // Dedupe perubahan state pc (ICE + peer bisa sama-sama memicu "connected" dll → event dobel).
    private String stateTerakhir = "";

    // Hanya ada 1 panggilan aktif per proses.
    private static VoiceCall sekarang;
    /**
     * Created once per process on the first mulai and reused by every later call; nothing here
     * releases them.
     */
    private static PeerConnectionFactory pabrik;
    private static EglBase egl;

    static synchronized boolean aktif() { return sekarang != null; }

    /**
     * Returns null when no call exists or the sid differs, so a caller holding an older session id
     * gets nothing.
     */
    static synchronized VoiceCall cari(String sid) {
        return (sekarang != null && sekarang.sid.equals(sid)) ? sekarang : null;
    }

    /**
     * Order matters: the pending cleanup is cancelled first so it cannot tear down the new call,
     * and any old call is closed without scheduling cleanup. If siapkan throws, the half-built
     * call is disposed and sekarang stays null. The first watchdog check comes after 5 s.
     */
    static synchronized VoiceCall mulai(Context ctx, String sid, JSONArray iceServers, Pengirim pengirim) throws Exception {
        appCtx = ctx.getApplicationContext();
        VoiceCall.pengirim = pengirim;
        UTAMA.removeCallbacks(bersihTertunda);
        if (sekarang != null) { sekarang.tutupSemua(); sekarang = null; }
        siapkanPabrik(appCtx);
        VoiceCall vc = new VoiceCall(appCtx, sid);
        try { vc.siapkan(iceServers); } catch (Exception e) { vc.tutupSemua(); throw e; }
        sekarang = vc;
        UTAMA.postDelayed(vc.jagaDetak, 5_000);
        return vc;
    }

    /** Hentikan panggilan (id cocok), lalu jadwalkan pembersihan lewat bersihTertunda. */
    static synchronized void akhiri(String sid) {
        // A mismatched sid is ignored, so a late end request for an earlier session cannot end the
        // current one.
        if (sekarang == null || !sekarang.sid.equals(sid)) return;
        VoiceCall lama = sekarang; sekarang = null;
        lama.tutupSemua();
        // Cancelling before posting leaves only one pending cleanup when the end request repeats.
        UTAMA.removeCallbacks(bersihTertunda);
        UTAMA.postDelayed(bersihTertunda, TUNDA_BERSIH_MS);
    }

    /** Hentikan panggilan karena alih-mode untuk sid ini, tanpa menjadwalkan bersih-tertunda. */
    static synchronized void akhiriAlih(String sid) {
        if (sekarang == null || !sekarang.sid.equals(sid)) return;
        VoiceCall lama = sekarang; sekarang = null;
        lama.tutupSemua();
        // Any pending cleanup is cancelled too, so none runs for this switch unless akhiri is
        // called later.
        UTAMA.removeCallbacks(bersihTertunda);
    }

    private static final Runnable bersihTertunda = new Runnable() {
        @Override public void run() {
            // Runs only if a context was captured and no call is current at run time.
            if (appCtx != null && sekarang == null) PtspPlugin.bereskanPanggilan(appCtx);
        }
    };

    private static void siapkanPabrik(Context ctx) {
        // Returns early after the first call, so initialization and the audio device module happen
        // once.
        if (pabrik != null) return;
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions());
        egl = EglBase.create();
        JavaAudioDeviceModule adm = JavaAudioDeviceModule.builder(ctx).createAudioDeviceModule();
        pabrik = PeerConnectionFactory.builder()
                .setAudioDeviceModule(adm)
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
                .createPeerConnectionFactory();
    }

    private VoiceCall(Context ctx, String sid) { this.appContext = ctx; this.sid = sid; }

    private void siapkan(JSONArray iceServers) throws Exception {
        List<PeerConnection.IceServer> server = new ArrayList<>();
        // A null list gives a configuration with no servers. Non-object entries and entries
        // without urls are skipped. For example {"urls":"x","username":"u"} gives one server with
        // one URL and a username but no password.
        if (iceServers != null) {
            for (int i = 0; i < iceServers.length(); i++) {
                JSONObject o = iceServers.optJSONObject(i);
                if (o == null) continue;
                List<String> urls = new ArrayList<>();
                Object u = o.opt("urls");
                if (u instanceof JSONArray) { JSONArray a = (JSONArray) u; for (int k = 0; k < a.length(); k++) urls.add(a.optString(k)); }
                else if (u != null) urls.add(String.valueOf(u));
                if (urls.isEmpty()) continue;
                PeerConnection.IceServer.Builder b = PeerConnection.IceServer.builder(urls);
                if (o.has("username")) b.setUsername(o.optString("username"));
                if (o.has("credential")) b.setPassword(o.optString("credential"));
                server.add(b.createIceServer());
            }
        }
        PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(server);
        // Unified Plan is what addTrack and the per-transceiver direction change in matikanVideo
        // rely on.
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // Gathering keeps producing candidates after network changes, and each one reaches the
        // page through onIceCandidate.
        cfg.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;

        pc = pabrik.createPeerConnection(cfg, new Pengamat());
        // Throwing here makes mulai dispose the call and rethrow instead of storing a call with no
        // connection.
        if (pc == null) throw new IllegalStateException("PeerConnection gagal dibuat");
        sumber = pabrik.createAudioSource(new MediaConstraints());
        trek = pabrik.createAudioTrack("ptsp-a0", sumber);
        trek.setEnabled(true);
        // The track is added before any offer or answer is made, so the local description includes
        // an audio section.
        pc.addTrack(trek, Collections.singletonList("ptsp-s0"));
    }

    /**
     * The tutup flag under the instance lock makes repeated calls from akhiri, akhiriAlih, mulai
     * or a failed setup do nothing.
     */
    private synchronized void tutupSemua() {
        if (tutup) return;
        tutup = true;
        UTAMA.removeCallbacks(jagaDetak);
        try { if (trek != null) trek.setEnabled(false); } catch (Throwable t) {}
        // Each native step is wrapped separately, and close comes before dispose.
        try { if (pc != null) pc.close(); } catch (Throwable t) {}
        // Native dispose bisa me-throw; tiap langkah dibungkus sendiri agar langkah berikutnya tetap jalan.
        try { if (pc != null) pc.dispose(); } catch (Throwable t) {}
        try { if (trek != null) trek.dispose(); } catch (Throwable t) {}
        try { if (sumber != null) sumber.dispose(); } catch (Throwable t) {}
        // With the fields null, later signalling calls fail with "sesi sudah ditutup" and mute
        // calls do nothing.
        pc = null; trek = null; sumber = null;
        kandidatTertahan.clear();
    }

    // ---- penjaga detak: akhiri panggilan bila tak ada detak > 30 dtk ----
    private volatile long detakTerakhir = System.currentTimeMillis();
    /**
     * Needs no instance; a heartbeat with no current call is dropped.
     */
    static synchronized void detakSekarang() { if (sekarang != null) sekarang.detak(); }
    void detak() { detakTerakhir = System.currentTimeMillis(); }
    private final Runnable jagaDetak = new Runnable() {
        @Override public void run() {
            if (tutup) return;
            // Ends through akhiri, which also schedules the delayed cleanup; akhiri does nothing
            // if this call is no longer current.
            if (System.currentTimeMillis() - detakTerakhir > BATAS_DETAK_MS) { akhiri(sid); return; }
            UTAMA.postDelayed(this, 5_000);
        }
    };

    // ---- kontrol mute ----
    void bisukan(boolean muted) { try { if (trek != null) trek.setEnabled(!muted); } catch (Throwable t) {} }

    // ---- SDP/ICE (asinkron) ----
    /** Buat SDP offer (ulangIce=true → set IceRestart). Tanpa video: matikan penerimaan video. */
    void buatOffer(boolean ulangIce, final Hasil h) {
        // The connection is captured once so the callbacks use the same object even if tutupSemua
        // later nulls the field.
        final PeerConnection peer = pc;
        if (peer == null || tutup) { h.gagal("sesi sudah ditutup"); return; }
        MediaConstraints c = new MediaConstraints();
        c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        c.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        // IceRestart makes the offer carry new ICE credentials, which restarts connectivity
        // checks.
        if (ulangIce) c.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        peer.createOffer(new Sdp() {
            @Override public void onCreateSuccess(SessionDescription sdp) {
                // h.ok receives the SDP only after it has been applied as the local description.
                pasangLokal(peer, sdp, h);
            }
            @Override public void onCreateFailure(String err) { h.gagal("createOffer: " + err); }
        }, c);
    }

    /** Buat SDP answer untuk remote offer yang sudah di-set. */
    void buatAnswer(final Hasil h) {
        final PeerConnection peer = pc;
        if (peer == null || tutup) { h.gagal("sesi sudah ditutup"); return; }
        // Needs a remote offer already set through setRemote; otherwise createAnswer fails and the
        // error reaches h.
        peer.createAnswer(new Sdp() {
            @Override public void onCreateSuccess(SessionDescription sdp) {
                pasangLokal(peer, sdp, h);
            }
            @Override public void onCreateFailure(String err) { h.gagal("createAnswer: " + err); }
        }, new MediaConstraints());
    }

    private void pasangLokal(final PeerConnection peer, final SessionDescription sdp, final Hasil h) {
        peer.setLocalDescription(new Sdp() {
            // Only the SDP text goes back; the caller knows whether it is an offer or an answer
            // from which method it called.
            @Override public void onSetSuccess() { h.ok(sdp.description); }
            @Override public void onSetFailure(String err) { h.gagal("setLocalDescription: " + err); }
        }, sdp);
    }

    void setRemote(String type, String sdp, final Hasil h) {
        final PeerConnection peer = pc;
        if (peer == null || tutup) { h.gagal("sesi sudah ditutup"); return; }
        final boolean offer = "offer".equals(type);
        SessionDescription d = new SessionDescription(
                SessionDescription.Type.fromCanonicalForm(type), sdp);
        peer.setRemoteDescription(new Sdp() {
            @Override public void onSetSuccess() {
                // Done only for a remote offer, before the answer is created, so the answer it
                // produces marks video inactive.
                if (offer) matikanVideo(peer); // audio saja: nonaktifkan transceiver video
                // remoteSiap is never reset, so after the first remote description every later
                // candidate goes straight to the connection.
                remoteSiap = true;
                // Queued candidates are added only now, since adding one needs a remote
                // description.
                lepasKandidatTertahan(peer);
                h.ok(null);
            }
            @Override public void onSetFailure(String err) { h.gagal("setRemoteDescription: " + err); }
        }, d);
    }

    // Atur arah transceiver video menjadi INACTIVE lewat API per-transceiver. Bungkus Throwable:
    // hal ini best-effort dan tidak boleh meruntuhkan proses.
    private void matikanVideo(PeerConnection peer) {
        try {
            // Any failure is swallowed, both per transceiver and for the whole loop.
            for (RtpTransceiver t : peer.getTransceivers()) {
                if (t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                    try { t.setDirection(RtpTransceiver.RtpTransceiverDirection.INACTIVE); }
                    catch (Throwable u) {}
                }
            }
        } catch (Throwable ignored) {}
    }

    /** Tambah candidate ICE remote — kalau remote SDP belum di-set, tahan dulu (dilepas setelah set). */
    void tambahKandidat(String candidate, String sdpMid, int sdpMLineIndex) {
        // A null sdpMid becomes an empty string; the line index is passed as given.
        IceCandidate ic = new IceCandidate(sdpMid == null ? "" : sdpMid, sdpMLineIndex, candidate);
        synchronized (kandidatTertahan) {
            // The check and the queueing use the same monitor that lepasKandidatTertahan uses to
            // copy and clear the list.
            if (!remoteSiap) { kandidatTertahan.add(ic); return; }
        }
        // Reads the live field, so a candidate that arrives after tutupSemua is dropped.
        try { if (pc != null) pc.addIceCandidate(ic); } catch (Throwable t) {}
    }

    private void lepasKandidatTertahan(PeerConnection peer) {
        List<IceCandidate> q;
        // The list is copied and cleared under the lock, and candidates are added outside it.
        synchronized (kandidatTertahan) { q = new ArrayList<>(kandidatTertahan); kandidatTertahan.clear(); }
        for (IceCandidate ic : q) try { peer.addIceCandidate(ic); } catch (Throwable t) {}
    }

    // ---- helper ----
    private void ubahState(final String state) {
        // With ICE CONNECTED followed by peer CONNECTED, or ICE COMPLETED after CONNECTED, only
        // one "connected" event is sent.
        if (state.equals(stateTerakhir)) return;
        stateTerakhir = state;
        JSObject p = new JSObject();
        p.put("sid", sid); p.put("state", state);
        kirimKeHalaman("vcState", p);
    }

    private void kirimKeHalaman(final String event, final JSObject data) {
        // The sender is read once and the call is posted to the main thread; anything it throws is
        // swallowed.
        final Pengirim p = pengirim;
        if (p == null) return;
        UTAMA.post(new Runnable() { @Override public void run() { try { p.kirim(event, data); } catch (Throwable t) {} } });
    }

    // Adaptor SdpObserver kosong — override callback SDP yang diminati saja.
    private static class Sdp implements SdpObserver {
        /**
         * Every callback is empty, so an anonymous subclass that leaves out a failure callback
         * drops that failure silently.
         */
        @Override public void onCreateSuccess(SessionDescription sdp) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) {}
        @Override public void onSetFailure(String error) {}
    }

    private final class Pengamat implements PeerConnection.Observer {
        @Override public void onSignalingChange(PeerConnection.SignalingState s) {}
        @Override public void onConnectionChange(PeerConnection.PeerConnectionState s) {
            // A null state becomes an empty name that matches no branch; NEW is also ignored.
            String n = (s == null) ? "" : s.name();
            if ("CONNECTED".equals(n)) ubahState("connected");
            else if ("CONNECTING".equals(n)) ubahState("connecting");
            else if ("DISCONNECTED".equals(n)) ubahState("disconnected");
            else if ("FAILED".equals(n)) ubahState("failed");
            else if ("CLOSED".equals(n)) ubahState("closed");
        }
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
            String n = (s == null) ? "" : s.name();
            // COMPLETED is treated as connected, and deduping in ubahState hides the repeat.
            if ("CONNECTED".equals(n) || "COMPLETED".equals(n)) ubahState("connected");
            else if ("DISCONNECTED".equals(n)) ubahState("disconnected");
            else if ("FAILED".equals(n)) ubahState("failed");
            // CLOSED is not reported here; closes are reported by onConnectionChange.
        }
        @Override public void onIceConnectionReceivingChange(boolean b) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState s) {}
        @Override public void onIceCandidate(IceCandidate c) {
            JSObject p = new JSObject();
            // The payload carries the same three fields that tambahKandidat takes, plus sid so the
            // page can route it.
            p.put("sid", sid); p.put("candidate", c.sdp); p.put("sdpMid", c.sdpMid); p.put("sdpMLineIndex", c.sdpMLineIndex);
            kirimKeHalaman("vcIce", p);
        }
        @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onDataChannel(DataChannel dc) {}
        @Override public void onRenegotiationNeeded() {}
    }
}
