/*
 * Stand-in for org.webrtc (stream-webrtc-android ships only Android native libraries): the members
 * VoiceCall calls, handing the real work on to dev.onvoid.webrtc:webrtc-java. A device build uses
 * the real library.
 */
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpTransceiverDirection;

public class RtpTransceiver {
    private final dev.onvoid.webrtc.RTCRtpTransceiver asli;

    RtpTransceiver(dev.onvoid.webrtc.RTCRtpTransceiver asli) { this.asli = asli; }

    public MediaStreamTrack.MediaType getMediaType() {
        return dev.onvoid.webrtc.media.MediaStreamTrack.VIDEO_TRACK_KIND.equals(asli.getReceiver().getTrack().getKind())
            ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    }

    public boolean setDirection(RtpTransceiverDirection arah) {
        asli.setDirection(RTCRtpTransceiverDirection.valueOf(arah.name()));
        return true;
    }

    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }
}
