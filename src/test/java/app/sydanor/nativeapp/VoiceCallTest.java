/*
 * Runs a real voice call between the app's session and a second peer, `rekan`, built with
 * webrtc-java and a headless audio module. The app side is driven by plugin calls such as
 * "vcMulai", "vcOffer", "vcAnswer", "vcRemote" and "vcIce", and is read through its "vcIce" and
 * "vcState" events. Setup grants RECORD_AUDIO, starts the app, and creates the peer with one audio
 * track, queuing the peer's ICE candidates. `tunggu` and `pasang` turn webrtc-java's callbacks
 * into blocking waits, and `sampaiTersambung` passes candidates both ways until the app reports
 * "connected". In one test the app makes the offer; in the other the peer offers audio plus video.
 */
package app.sydanor.nativeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioManager;

import app.sydanor.nativeapp.host.Halaman;
import app.sydanor.nativeapp.host.Perangkat;
import app.sydanor.nativeapp.host.Sistem;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCRtpTransceiverInit;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;
import dev.onvoid.webrtc.media.video.CustomVideoSource;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * A real call: the app's session (through the plugin calls and events) against a second peer made
 * here with webrtc-java, inside the test JVM's own network namespace.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
    private Halaman halaman;
    private String ice, state;
    private PeerConnectionFactory pabrik;
    private RTCPeerConnection rekan;
    /**
     * onIceCandidate may be called on webrtc-java's own threads while the test thread polls, so
     * candidates go through a concurrent queue.
     */
    private final ConcurrentLinkedQueue<RTCIceCandidate> kandidatRekan = new ConcurrentLinkedQueue<>();

    @Before
    public void mulai() throws Exception {
        Perangkat.siapkan();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        halaman = new Halaman(Sistem.mulaiApp());
        ice = halaman.dengar("vcIce");
        state = halaman.dengar("vcState");
        pabrik = new PeerConnectionFactory(new HeadlessAudioDeviceModule());
        rekan = pabrik.createPeerConnection(new RTCConfiguration(), new PeerConnectionObserver() {
            @Override public void onIceCandidate(RTCIceCandidate c) { kandidatRekan.add(c); }
        });
        rekan.addTrack(pabrik.createAudioTrack("b0", pabrik.createAudioSource(new AudioOptions())), List.of("b"));
    }

    @After
    public void henti() {
        rekan.close();
        pabrik.dispose();
    }

    /**
     * Fails with the whole answer as the message unless "success" is true. It returns the "data"
     * object, or null when the answer has none.
     */
    private JSONObject panggil(String metode, String opsi) throws Exception {
        JSONObject r = Halaman.jawaban(halaman.panggil(metode, opsi));
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.optJSONObject("data");
    }

    /**
     * Turns webrtc-java's callback into a blocking wait. onFailure completes with an
     * AssertionError, which get rethrows wrapped in an ExecutionException; no callback within 10 s
     * gives a TimeoutException.
     */
    private static RTCSessionDescription tunggu(java.util.function.Consumer<CreateSessionDescriptionObserver> f) throws Exception {
        CompletableFuture<RTCSessionDescription> h = new CompletableFuture<>();
        f.accept(new CreateSessionDescriptionObserver() {
            @Override public void onSuccess(RTCSessionDescription d) { h.complete(d); }
            @Override public void onFailure(String e) { h.completeExceptionally(new AssertionError(e)); }
        });
        return h.get(10, TimeUnit.SECONDS);
    }

    private static void pasang(java.util.function.Consumer<SetSessionDescriptionObserver> f) throws Exception {
        CompletableFuture<Void> h = new CompletableFuture<>();
        f.accept(new SetSessionDescriptionObserver() {
            @Override public void onSuccess() { h.complete(null); }
            @Override public void onFailure(String e) { h.completeExceptionally(new AssertionError(e)); }
        });
        h.get(10, TimeUnit.SECONDS);
    }

    /** Passes candidates both ways until the app's session reports connected (20 s at most). */
    private void sampaiTersambung(String sid) throws Exception {
        // 400 rounds with a 50 ms sleep each make the 20 s limit. Each round sends every queued
        // peer candidate to the app under sid, then adds the app's "vcIce" candidates to the peer.
        // It returns at the first "vcState" whose state is "connected" and passes over other
        // states.
        for (int i = 0; i < 400; i++) {
            for (RTCIceCandidate c; (c = kandidatRekan.poll()) != null; ) {
                halaman.panggil("vcIce", new JSONObject().put("sid", sid).put("candidate", c.sdp)
                    .put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex).toString());
            }
            for (JSONObject o : Halaman.ambil()) {
                JSONObject d = o.optJSONObject("data");
                if (ice.equals(o.optString("callbackId"))) {
                    rekan.addIceCandidate(new RTCIceCandidate(d.getString("sdpMid"), d.getInt("sdpMLineIndex"), d.getString("candidate")));
                } else if (state.equals(o.optString("callbackId")) && "connected".equals(d.getString("state"))) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no vcState connected");
    }

    @Test
    public void callConnectsToASecondPeerThroughThePlugin() throws Exception {
        assertTrue(panggil("vcSiap", null).getBoolean("mic"));
        // An empty "ice" list gives the app no servers, so the two ends must connect on their
        // local candidates.
        panggil("vcMulai", "{\"sid\":\"k1\",\"loud\":false,\"ice\":[]}");
        String offer = panggil("vcOffer", "{\"sid\":\"k1\"}").getString("sdp");
        assertTrue(offer.contains("m=audio"));
        // The app's offer becomes the peer's remote description. The peer's answer is then set
        // locally and sent to the app with type "answer".
        pasang(o -> rekan.setRemoteDescription(new RTCSessionDescription(RTCSdpType.OFFER, offer), o));
        RTCSessionDescription jawab = tunggu(o -> rekan.createAnswer(new RTCAnswerOptions(), o));
        pasang(o -> rekan.setLocalDescription(jawab, o));
        panggil("vcRemote", new JSONObject().put("sid", "k1").put("type", "answer").put("sdp", jawab.sdp).toString());
        sampaiTersambung("k1");
        // Reads, by reflection, the "asli" field of the call's "trek" field, so the mute checks
        // look at the webrtc-java track itself.
        Object trek = ReflectionHelpers.getField(ReflectionHelpers.getField(VoiceCall.cari("k1"), "trek"), "asli");
        panggil("vcMute", "{\"sid\":\"k1\",\"mute\":true}");
        assertFalse(((dev.onvoid.webrtc.media.MediaStreamTrack) trek).isEnabled());
        panggil("vcMute", "{\"sid\":\"k1\",\"mute\":false}");
        assertTrue(((dev.onvoid.webrtc.media.MediaStreamTrack) trek).isEnabled());
        // Ended for a mode switch: the route is restored at once.
        panggil("vcAkhiri", "{\"sid\":\"k1\",\"alih\":true}");
        // After `vcAkhiri` with "alih" true, the call is no longer active and the audio mode is
        // back to MODE_NORMAL with no time advanced.
        assertFalse(VoiceCall.aktif());
        assertEquals(AudioManager.MODE_NORMAL, RuntimeEnvironment.getApplication().getSystemService(AudioManager.class).getMode());
    }

    @Test
    public void remoteOfferIsAnsweredAudioOnlyWithEarlyCandidatesHeld() throws Exception {
        // A video transceiver on the peer puts an m=video section into its offer, and the app's
        // answer must mark that section a=inactive.
        rekan.addTransceiver(pabrik.createVideoTrack("v0", new CustomVideoSource()), new RTCRtpTransceiverInit());
        // A .invalid host name never resolves, so this STUN server adds no candidates and the call
        // still has to connect on local ones.
        panggil("vcMulai", "{\"sid\":\"k2\",\"loud\":true,\"ice\":[{\"urls\":[\"stun:stun.invalid:3478\"]}]}");
        RTCSessionDescription offer = tunggu(o -> rekan.createOffer(new RTCOfferOptions(), o));
        pasang(o -> rekan.setLocalDescription(offer, o));
        // Gives the peer time to gather candidates after setLocalDescription. They then reach the
        // app before `vcRemote`, which is the case of early candidates being held.
        Thread.sleep(500);
        // Candidates that come before the remote description wait for it; another sid's are ignored.
        for (RTCIceCandidate c; (c = kandidatRekan.poll()) != null; ) {
            panggil("vcIce", new JSONObject().put("sid", "k2").put("candidate", c.sdp)
                .put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex).toString());
        }
        // A candidate for a sid with no call must still be answered with success.
        panggil("vcIce", "{\"sid\":\"lain\",\"candidate\":\"x\"}");
        panggil("vcRemote", new JSONObject().put("sid", "k2").put("type", "offer").put("sdp", offer.sdp).toString());
        String jawab = panggil("vcAnswer", "{\"sid\":\"k2\"}").getString("sdp");
        // If the answer had no m=video section, indexOf would give -1 and substring would throw,
        // failing the test.
        assertTrue(jawab, jawab.substring(jawab.indexOf("m=video")).contains("a=inactive"));
        pasang(o -> rekan.setRemoteDescription(new RTCSessionDescription(RTCSdpType.ANSWER, jawab), o));
        sampaiTersambung("k2");

        String info = panggil("vcSpeaker", "{\"loud\":true}").getString("info");
        assertTrue(info, info.contains("dev=speaker"));
        // The heartbeat keeps the call; 30 s without it ends the call.
        Sistem.waktu(20_000);
        // The heartbeat comes after 20 000. The next 20 000 leaves the call under the 30 s named
        // above, so cari still finds it. Another 16 000 makes 36 000 since the heartbeat, so the
        // call is gone.
        panggil("vcDetak", "{\"sid\":\"k2\"}");
        Sistem.waktu(20_000);
        assertNotNull(VoiceCall.cari("k2"));
        Sistem.waktu(16_000);
        assertNull(VoiceCall.cari("k2"));
        // Without alih the route is restored after the cleanup delay.
        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The mode is checked with no further waiting, so the cleanup delay has to finish within
        // what is left of the last 16 000 step after the call ended.
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }
}
