/*
 * Stand-in for org.webrtc (stream-webrtc-android ships only Android native libraries): the members
 * VoiceCall calls, handing the real work on to dev.onvoid.webrtc:webrtc-java. A device build uses
 * the real library.
 */
package org.webrtc;

import dev.onvoid.webrtc.media.audio.AudioTrackSource;

public class AudioSource {
    final AudioTrackSource asli;

    AudioSource(AudioTrackSource asli) { this.asli = asli; }

    /** webrtc-java releases a source with its tracks. */
    public void dispose() {}
}
