/*
 * Stand-in for org.webrtc (stream-webrtc-android ships only Android native libraries): the members
 * VoiceCall calls, handing the real work on to dev.onvoid.webrtc:webrtc-java. A device build uses
 * the real library.
 */
package org.webrtc;

/** No video is rendered here; the context only passes to the video factories. */
public class EglBase {
    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return new Context(); }

    public static class Context {}
}
