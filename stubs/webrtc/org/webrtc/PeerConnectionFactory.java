/*
 * Stand-in for org.webrtc (stream-webrtc-android ships only Android native libraries): the members
 * VoiceCall calls, handing the real work on to dev.onvoid.webrtc:webrtc-java. A device build uses
 * the real library.
 */
package org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.media.audio.AudioOptions;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    final dev.onvoid.webrtc.PeerConnectionFactory asli;

    private PeerConnectionFactory(dev.onvoid.webrtc.PeerConnectionFactory asli) { this.asli = asli; }

    /** webrtc-java loads its native library when its factory class loads. */
    public static void initialize(InitializationOptions o) {}

    public static Builder builder() { return new Builder(); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration cfg, PeerConnection.Observer pengamat) {
        dev.onvoid.webrtc.RTCConfiguration c = new dev.onvoid.webrtc.RTCConfiguration();
        for (PeerConnection.IceServer s : cfg.iceServers) {
            RTCIceServer r = new RTCIceServer();
            r.urls.addAll(s.urls);
            r.username = s.username;
            r.password = s.password;
            c.iceServers.add(r);
        }
        PeerConnection pc = new PeerConnection(pengamat);
        pc.asli = asli.createPeerConnection(c, pc.jembatan());
        return pc.asli == null ? null : pc;
    }

    /**
     * The constraints are ignored; the source always gets webrtc-java's default audio options.
     */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(asli.createAudioSource(new AudioOptions()));
    }

    public AudioTrack createAudioTrack(String id, AudioSource sumber) {
        return new AudioTrack(asli.createAudioTrack(id, sumber.asli));
    }

    public static class InitializationOptions {
        public static Builder builder(Context ctx) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        private JavaAudioDeviceModule adm;

        public Builder setAudioDeviceModule(JavaAudioDeviceModule adm) { this.adm = adm; return this; }
        /**
         * Both video factories are dropped here, where the library's builder uses them for its
         * video codecs.
         */
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory f) { return this; }
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory f) { return this; }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(adm == null
                ? new dev.onvoid.webrtc.PeerConnectionFactory()
                : new dev.onvoid.webrtc.PeerConnectionFactory(adm.asli));
        }
    }
}
