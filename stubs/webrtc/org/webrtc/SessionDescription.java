/*
 * Stand-in for org.webrtc (stream-webrtc-android ships only Android native libraries): the members
 * VoiceCall calls, handing the real work on to dev.onvoid.webrtc:webrtc-java. A device build uses
 * the real library.
 */
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) { this.type = type; this.description = description; }

    public enum Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        public static Type fromCanonicalForm(String s) { return valueOf(s.toUpperCase(Locale.US)); }
    }
}
