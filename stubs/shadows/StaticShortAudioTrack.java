/*
 * Stand-in for the device's AudioTrack in static mode with 16-bit samples: Robolectric's shadow
 * takes only byte[] there, while Android also takes short[] (as NadaTunggu writes its tone). The
 * samples are handed on as little-endian bytes to Robolectric's own static-mode write.
 */
package app.sydanor.stub;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class StaticShortAudioTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        byte[] b = new byte[size * 2];
        for (int i = 0; i < size; i++) {
            b[2 * i] = (byte) data[offset + i];
            b[2 * i + 1] = (byte) (data[offset + i] >> 8);
        }
        int n = native_write_byte(b, 0, b.length, format, blocking);
        return n < 0 ? n : n / 2;
    }
}
