/*
 * Plays a looping waiting tone through one static AudioTrack shared by all callers, with every
 * entry point synchronized on the class. mulai first stops any existing track, builds a 3 s PCM
 * buffer of 1 s at 425 Hz followed by 2 s of silence, loops it indefinitely and schedules a safety
 * stop after BATAS_MS. henti cancels that safety stop and releases the track, and status reports
 * whether the track is playing.
 */
package app.sydanor.nativeapp;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

final class NadaTunggu {
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static final int RATE = 8000;
    /**
     * 180000 ms is 3 minutes, after which pengaman stops the tone even if henti is never called.
     */
    private static final long BATAS_MS = 180000;
    private static AudioTrack trek;
    private static final Runnable pengaman = new Runnable() {
        @Override public void run() { henti(); }
    };

    private NadaTunggu() {}

    static synchronized void mulai() {
        henti();
        try {
            // 1 detik nada lalu 2 detik hening, diulang terus
            int n = RATE * 3;
            short[] pcm = new short[n];
            final double hz = 425.0;
            for (int i = 0; i < RATE; i++) {
                // A linear ramp over 240 samples (30 ms at 8 kHz) at both ends avoids clicks, e.g.
                // i = 120 gives 0.5 and i ≥ 240 gives 1.0.
                double env = Math.min(1.0, Math.min(i, RATE - 1 - i) / 240.0);
                double v = Math.sin(2.0 * Math.PI * hz * i / RATE);
                // The peak is 0.35 of full scale, about 11468.
                pcm[i] = (short) (v * env * 0.35 * Short.MAX_VALUE);
            }
            AudioTrack at = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(n * 2)
                .build();
            at.write(pcm, 0, n);
            // A loop count of -1 repeats the full buffer until the track is stopped.
            at.setLoopPoints(0, n, -1);
            at.play();
            trek = at;
            H.removeCallbacks(pengaman);
            H.postDelayed(pengaman, BATAS_MS);
        } catch (Throwable t) {
            // On any failure, whatever state exists is released and trek is left null.
            henti();
        }
    }

    static synchronized void henti() {
        H.removeCallbacks(pengaman);
        try {
            if (trek != null) {
                try { trek.stop(); } catch (Throwable ignored) {}
                trek.release();
            }
        } catch (Throwable ignored) {}
        // Nulling the field makes repeated henti calls harmless and lets status report the tone as
        // off.
        trek = null;
    }

    static synchronized String status() {
        try {
            if (trek == null) return "nada: mati";
            return "nada: " + (trek.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ? "bermain" : "berhenti");
        } catch (Throwable t) { return "nada: ?"; }
    }
}
