/*
 * Stand-in for org.webrtc (stream-webrtc-android ships only Android native libraries): the members
 * VoiceCall calls, handing the real work on to dev.onvoid.webrtc:webrtc-java. A device build uses
 * the real library.
 */
package org.webrtc;

/** Video codecs are webrtc-java's own; the call is audio only. */
public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context ctx) {}
}
