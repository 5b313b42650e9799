/*
 * Stand-in for org.webrtc (stream-webrtc-android ships only Android native libraries): the members
 * VoiceCall calls, handing the real work on to dev.onvoid.webrtc:webrtc-java. A device build uses
 * the real library.
 */
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

import java.util.ArrayList;
import java.util.List;

/** webrtc-java keeps its own defaults (unified plan), whatever sdpSemantics and continualGatheringPolicy say. */
public class PeerConnection {
    RTCPeerConnection asli;
    private final Observer pengamat;

    PeerConnection(Observer pengamat) { this.pengamat = pengamat; }

    /**
     * This bridge never calls onIceCandidatesRemoved, onAddStream, onRemoveStream or
     * onDataChannel, events the library's own connection reports to its Observer.
     */
    PeerConnectionObserver jembatan() {
        return new PeerConnectionObserver() {
            @Override public void onSignalingChange(RTCSignalingState s) { pengamat.onSignalingChange(SignalingState.valueOf(s.name())); }
            @Override public void onConnectionChange(RTCPeerConnectionState s) { pengamat.onConnectionChange(PeerConnectionState.valueOf(s.name())); }
            @Override public void onIceConnectionChange(RTCIceConnectionState s) { pengamat.onIceConnectionChange(IceConnectionState.valueOf(s.name())); }
            @Override public void onIceConnectionReceivingChange(boolean b) { pengamat.onIceConnectionReceivingChange(b); }
            @Override public void onIceGatheringChange(RTCIceGatheringState s) { pengamat.onIceGatheringChange(IceGatheringState.valueOf(s.name())); }
            @Override public void onIceCandidate(RTCIceCandidate c) { pengamat.onIceCandidate(new IceCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp)); }
            @Override public void onRenegotiationNeeded() { pengamat.onRenegotiationNeeded(); }
        };
    }

    /**
     * Returns nothing, unlike the library's addTrack, which returns the RtpSender it creates for
     * the track.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) { asli.addTrack(track.asli, streamIds); }

    /**
     * Of the constraints only IceRestart is read; any others, such as those asking to receive
     * audio or video, are ignored here, though the library applies them.
     */
    public void createOffer(SdpObserver o, MediaConstraints c) {
        RTCOfferOptions opsi = new RTCOfferOptions();
        opsi.iceRestart = c.ya("IceRestart");
        asli.createOffer(opsi, buat(o));
    }

    /**
     * The constraints are ignored and the answer is built with default options.
     */
    public void createAnswer(SdpObserver o, MediaConstraints c) { asli.createAnswer(new RTCAnswerOptions(), buat(o)); }

    public void setLocalDescription(SdpObserver o, SessionDescription d) { asli.setLocalDescription(ke(d), pasang(o)); }

    public void setRemoteDescription(SdpObserver o, SessionDescription d) { asli.setRemoteDescription(ke(d), pasang(o)); }

    public List<org.webrtc.RtpTransceiver> getTransceivers() {
        List<org.webrtc.RtpTransceiver> r = new ArrayList<>();
        for (RTCRtpTransceiver t : asli.getTransceivers()) r.add(new org.webrtc.RtpTransceiver(t));
        return r;
    }

    /**
     * Always true, where the library returns whether the candidate was actually added.
     */
    public boolean addIceCandidate(IceCandidate c) {
        asli.addIceCandidate(new RTCIceCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp));
        return true;
    }

    public void close() { asli.close(); }

    /** webrtc-java frees the connection on close. */
    public void dispose() {}

    private static RTCSessionDescription ke(SessionDescription d) {
        return new RTCSessionDescription(d.type == SessionDescription.Type.PRANSWER ? RTCSdpType.PR_ANSWER
            : RTCSdpType.valueOf(d.type.name()), d.description);
    }

    private static CreateSessionDescriptionObserver buat(SdpObserver o) {
        return new CreateSessionDescriptionObserver() {
            @Override public void onSuccess(RTCSessionDescription d) {
                o.onCreateSuccess(new SessionDescription(d.sdpType == RTCSdpType.PR_ANSWER
                    ? SessionDescription.Type.PRANSWER : SessionDescription.Type.valueOf(d.sdpType.name()), d.sdp));
            }
            @Override public void onFailure(String e) { o.onCreateFailure(e); }
        };
    }

    private static SetSessionDescriptionObserver pasang(SdpObserver o) {
        return new SetSessionDescriptionObserver() {
            @Override public void onSuccess() { o.onSetSuccess(); }
            @Override public void onFailure(String e) { o.onSetFailure(e); }
        };
    }

    public static class IceServer {
        final List<String> urls;
        String username, password;

        private IceServer(List<String> urls) { this.urls = urls; }

        public static Builder builder(List<String> urls) { return new Builder(new IceServer(urls)); }

        public static class Builder {
            private final IceServer s;

            Builder(IceServer s) { this.s = s; }

            public Builder setUsername(String u) { s.username = u; return this; }
            public Builder setPassword(String p) { s.password = p; return this; }
            public IceServer createIceServer() { return s; }
        }
    }

    public static class RTCConfiguration {
        final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PR_ANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PR_ANSWER, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState s);
        void onConnectionChange(PeerConnectionState s);
        void onIceConnectionChange(IceConnectionState s);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState s);
        void onIceCandidate(IceCandidate c);
        void onIceCandidatesRemoved(IceCandidate[] c);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dc);
        void onRenegotiationNeeded();
    }
}
