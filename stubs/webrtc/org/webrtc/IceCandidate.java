/*
 * Stand-in for org.webrtc (stream-webrtc-android ships only Android native libraries): the members
 * VoiceCall calls, handing the real work on to dev.onvoid.webrtc:webrtc-java. A device build uses
 * the real library.
 */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid; this.sdpMLineIndex = sdpMLineIndex; this.sdp = sdp;
    }
}
