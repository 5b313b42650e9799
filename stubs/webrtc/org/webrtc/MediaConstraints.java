/*
 * Stand-in for org.webrtc (stream-webrtc-android ships only Android native libraries): the members
 * VoiceCall calls, handing the real work on to dev.onvoid.webrtc:webrtc-java. A device build uses
 * the real library.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    boolean ya(String kunci) {
        for (KeyValuePair p : mandatory) if (p.key.equals(kunci)) return "true".equals(p.value);
        return false;
    }

    public static class KeyValuePair {
        final String key, value;

        public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
    }
}
