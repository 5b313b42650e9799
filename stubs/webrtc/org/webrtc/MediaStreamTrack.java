/*
 * Stand-in for org.webrtc (stream-webrtc-android ships only Android native libraries): the members
 * VoiceCall calls, handing the real work on to dev.onvoid.webrtc:webrtc-java. A device build uses
 * the real library.
 */
package org.webrtc;

public class MediaStreamTrack {
    final dev.onvoid.webrtc.media.MediaStreamTrack asli;

    MediaStreamTrack(dev.onvoid.webrtc.media.MediaStreamTrack asli) { this.asli = asli; }

    public boolean setEnabled(boolean aktif) { asli.setEnabled(aktif); return true; }

    public void dispose() { asli.dispose(); }

    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }
}
