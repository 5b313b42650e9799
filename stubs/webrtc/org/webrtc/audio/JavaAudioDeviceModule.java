/*
 * Stand-in for org.webrtc (stream-webrtc-android ships only Android native libraries): the members
 * VoiceCall calls, handing the real work on to dev.onvoid.webrtc:webrtc-java. A device build uses
 * the real library.
 */
package org.webrtc.audio;

import android.content.Context;

import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

/** The audio device: webrtc-java's headless module (no sound card on this host). */
public class JavaAudioDeviceModule {
    public final HeadlessAudioDeviceModule asli = new HeadlessAudioDeviceModule();

    /**
     * Ignores ctx, unlike the real builder.
     */
    public static Builder builder(Context ctx) { return new Builder(); }

    public static class Builder {
        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }
}
