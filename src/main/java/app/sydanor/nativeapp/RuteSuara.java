/*
 * Routes call audio for an in-app voice session between the built-in earpiece and the loudspeaker,
 * leaves routing alone when a headset is connected, and puts audio back to normal afterwards.
 * Callers pick a route with atur, can first enable a forced mode with paksaTerapkan, read a
 * diagnostics line from laporan, and undo everything with pulihkan, which also clears the forced
 * flag. All state is static and guarded by the class lock, including by the jaga runnable on the
 * main looper, which reapplies the chosen route about once a second while a route is active.
 * Earpiece routing also holds a proximity wake lock so the screen can switch off near the face.
 */
package app.sydanor.nativeapp;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

final class RuteSuara {

    private RuteSuara() {}

    /**
     * True once atur has applied a route; pulihkan resets mode and device only when it is set, and
     * jaga stops its loop when it is false.
     */
    private static boolean aktif = false;
    /**
     * True while the earpiece route is chosen; jaga uses it to decide which route to reapply.
     */
    private static boolean telinga = false;
    /**
     * Limits naikkanVolume to a single raise per session; only pulihkan clears it.
     */
    private static boolean volumeNaik = false;
    /**
     * Forced mode, set only through paksaTerapkan; it enables audio focus, mic unmute, the speaker
     * loop and the minimum earpiece volume inside atur.
     */
    private static boolean paksa = false;
    private static Context appCtx = null;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Proximity wake lock held while on the earpiece route; null when released.
     */
    private static PowerManager.WakeLock dekat = null;
    /**
     * Non-null from the moment a focus request is built until lepasFokus abandons it.
     */
    private static AudioFocusRequest fokus = null;

    /**
     * Periodic check that puts the chosen route back: the earpiece whenever telinga is set, the
     * speaker only in forced mode.
     */
    private static final Runnable jaga = new Runnable() {
        @Override
        public void run() {
            synchronized (RuteSuara.class) {
                // Returning here ends the loop, because the repost below is skipped.
                if (appCtx == null || !aktif) return;
                try {
                    if (telinga) {
                        terapkanTelinga(appCtx);
                        nyalakanSensorDekat(appCtx);
                    } else if (paksa) {
                        AudioManager am = (AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE);
                        if (am != null) terapkanSpeaker(am);
                    }
                } catch (Throwable ignored) {}
            }
            // Reposted after the lock is released, so each run costs one lock acquisition and the
            // loop continues until aktif is cleared or the callback is removed.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * keSpeaker true asks for the loudspeaker; false asks for the earpiece unless a headset is
     * present.
     */
    static synchronized void atur(Context ctx, boolean keSpeaker) {
        // Only the application context is stored, so the static field never keeps an activity
        // alive.
        appCtx = ctx.getApplicationContext();
        AudioManager am = (AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;

        if (paksa) {
            ambilFokus(am);
            try {
                am.setMicrophoneMute(false);
            } catch (Throwable ignored) {}
        }

        // Speaker branch: ends the earpiece loop and proximity lock and raises volume once, but
        // switches routing only when a route is already active or forced mode is on. For example,
        // a first call with keSpeaker true and neither flag set only raises volume and leaves
        // aktif false.
        if (keSpeaker) {
            telinga = false;
            handler.removeCallbacks(jaga);
            lepasSensorDekat();
            naikkanVolume(am);
            if (aktif || paksa) {
                aktif = true;
                terapkanSpeaker(am);
                // Cleared again so that at most one jaga is pending before the optional repost.
                handler.removeCallbacks(jaga);
                if (paksa) handler.postDelayed(jaga, 1000);
            }
            return;
        }

        // With a headset connected the earpiece is not forced; in forced mode, communication mode
        // is still set and aktif marked so pulihkan later returns the mode to normal.
        if (adaHeadset(am)) {
            if (paksa) {
                aktif = true;
                try {
                    am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } catch (Throwable ignored) {}
            }
            return;
        }

        aktif = true;
        telinga = true;
        // In forced mode the call volume is raised to at least 70% of maximum, e.g. a maximum of 7
        // gives round(4.9) = 5.
        if (paksa) volumeMinimal(am, 0.7f);
        terapkanTelinga(appCtx);
        nyalakanSensorDekat(appCtx);
        handler.removeCallbacks(jaga);
        // First check after 800 ms, then every 1000 ms from jaga itself.
        handler.postDelayed(jaga, 800);
    }

    /**
     * Only stores the flag; it takes effect on the next atur call.
     */
    static synchronized void paksaTerapkan(boolean hidup) {
        paksa = hidup;
    }

    /**
     * Single-line diagnostics of mode, speaker, device, volume, headset, flags, focus, proximity
     * lock and the last speaker note; any exception is returned as text instead of thrown.
     */
    static synchronized String laporan(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return "audio tidak tersedia";
            String dev = "-";
            // The communication device is readable only from API 31; older versions report "-".
            if (Build.VERSION.SDK_INT >= 31) {
                android.media.AudioDeviceInfo d = am.getCommunicationDevice();
                dev = d == null ? "null"
                        : d.getType() == android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ? "telinga"
                        : d.getType() == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ? "speaker" : "tipe" + d.getType();
            }
            return "mode=" + am.getMode()
                    + " spk=" + am.isSpeakerphoneOn()
                    + " dev=" + dev
                    + " vol=" + am.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
                    + "/" + am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                    + " hs=" + adaHeadset(am)
                    + " telinga=" + telinga
                    + " native=" + paksa
                    + " fokus=" + (fokus != null)
                    + " jarak=" + statusSensor(ctx)
                    + " [" + catatan + "]"
                    + " api=" + Build.VERSION.SDK_INT;
        } catch (Throwable t) {
            return "err " + t;
        }
    }

    /**
     * Always stops the loop, calls NadaTunggu.henti, clears every flag and releases the proximity
     * lock; mode and device are reset only when a route was applied, otherwise only audio focus is
     * abandoned.
     */
    static synchronized void pulihkan(Context ctx) {
        handler.removeCallbacks(jaga);
        NadaTunggu.henti();
        telinga = false;
        volumeNaik = false;
        paksa = false;
        lepasSensorDekat();
        if (!aktif) {
            try {
                AudioManager am = (AudioManager) ctx.getApplicationContext()
                        .getSystemService(Context.AUDIO_SERVICE);
                if (am != null) lepasFokus(am);
            } catch (Throwable ignored) {}
            return;
        }
        aktif = false;
        AudioManager am = (AudioManager) ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        lepasFokus(am);
        try {
            // API 31+ routing is undone by clearing the communication device; older versions by
            // turning speakerphone off.
            if (Build.VERSION.SDK_INT >= 31) {
                am.clearCommunicationDevice();
            } else {
                am.setSpeakerphoneOn(false);
            }
        } catch (Throwable ignored) {}
        try {
            am.setMode(AudioManager.MODE_NORMAL);
        } catch (Throwable ignored) {}
    }

    /**
     * Does nothing while a headset is present. On API 31+ it returns early if the earpiece is
     * already the communication device, otherwise selects the first earpiece found; if that call
     * fails, or on older versions, it falls back to turning speakerphone off.
     */
    private static void terapkanTelinga(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null || adaHeadset(am)) return;
        if (am.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
        if (Build.VERSION.SDK_INT >= 31) {
            android.media.AudioDeviceInfo cur = am.getCommunicationDevice();
            if (cur != null
                    && cur.getType() == android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                return;
            }
            for (android.media.AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                if (d.getType() == android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    if (am.setCommunicationDevice(d)) return;
                    break;
                }
            }
        }
        if (am.isSpeakerphoneOn()) am.setSpeakerphoneOn(false);
    }

    /**
     * Mirrors terapkanTelinga for the loudspeaker and records the outcome in catatan for laporan.
     * The loop visits every available device, keeping the last speaker found and building a
     * comma-terminated list of device types; if setting it fails or the API is below 31,
     * speakerphone is turned on instead.
     */
    private static void terapkanSpeaker(AudioManager am) {
        try {
            if (am.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            if (Build.VERSION.SDK_INT >= 31) {
                android.media.AudioDeviceInfo cur = am.getCommunicationDevice();
                if (cur != null
                        && cur.getType() == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    catatan = "sdh-speaker";
                    return;
                }
                android.media.AudioDeviceInfo spk = null;
                StringBuilder daftar = new StringBuilder();
                for (android.media.AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
                    daftar.append(d.getType()).append(',');
                    if (d.getType() == android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        spk = d;
                    }
                }
                boolean ok = false;
                if (spk != null) ok = am.setCommunicationDevice(spk);
                catatan = "set=" + ok + " tersedia=" + daftar;
                if (ok) return;
            }
            am.setSpeakerphoneOn(true);
            // On API 31+ the speakerphone result is appended to the note from the attempt above
            // rather than replacing it.
            catatan = (Build.VERSION.SDK_INT >= 31 ? catatan + " " : "") + "spkon=" + am.isSpeakerphoneOn();
        } catch (Throwable t) {
            catatan = "err " + t;
        }
    }

    /**
     * Last outcome of terapkanSpeaker; read only by laporan.
     */
    private static String catatan = "";

    /**
     * The flag is set before the attempt, so a failed raise is not retried until pulihkan resets
     * it.
     */
    private static void naikkanVolume(AudioManager am) {
        if (volumeNaik) return;
        volumeNaik = true;
        try {
            int maks = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            if (am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < maks) {
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maks, 0);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Counts wired headsets and headphones, Bluetooth SCO and A2DP, USB headsets from API 26 and
     * BLE headsets from API 31 as headsets; any exception counts as no headset.
     */
    private static boolean adaHeadset(AudioManager am) {
        try {
            for (android.media.AudioDeviceInfo d
                    : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                if (t == android.media.AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || t == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) return true;
                if (Build.VERSION.SDK_INT >= 26
                        && t == android.media.AudioDeviceInfo.TYPE_USB_HEADSET) return true;
                if (Build.VERSION.SDK_INT >= 31
                        && t == android.media.AudioDeviceInfo.TYPE_BLE_HEADSET) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Requests transient focus for voice communication on API 26+, with a listener that ignores
     * changes. Returns at once while a request is held; on any exception fokus is reset so a later
     * call builds a new request.
     */
    @SuppressWarnings("deprecation")
    private static void ambilFokus(AudioManager am) {
        if (fokus != null) return;
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            fokus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attr)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                        @Override public void onAudioFocusChange(int perubahan) {}
                    })
                    .build();
            am.requestAudioFocus(fokus);
        } catch (Throwable ignored) {
            fokus = null;
        }
    }

    /**
     * fokus is cleared even if abandoning throws, so the next ambilFokus builds a fresh request.
     */
    private static void lepasFokus(AudioManager am) {
        try {
            if (fokus != null && Build.VERSION.SDK_INT >= 26) {
                am.abandonAudioFocusRequest(fokus);
            }
        } catch (Throwable ignored) {}
        fokus = null;
    }

    /**
     * Only raises the call volume, never lowers it, and the target is at least 1 even when the
     * fraction rounds to 0.
     */
    private static void volumeMinimal(AudioManager am, float persen) {
        try {
            int maks = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            int target = Math.max(1, Math.round(maks * persen));
            if (am.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < target) {
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, target, 0);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Reports whether the device supports the proximity wake lock and whether it is currently
     * held, for laporan.
     */
    private static String statusSensor(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            boolean ada = pm != null && pm.isWakeLockLevelSupported(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
            boolean hidup = dekat != null && dekat.isHeld();
            return (ada ? "ada" : "TIDAK-ADA") + "/" + (hidup ? "terpasang" : "mati");
        } catch (Throwable t) {
            return "err";
        }
    }

    /**
     * Skips if the lock is already held or the level is unsupported. The lock is not reference
     * counted, so one release frees it, and it times out after 2 hours (7,200,000 ms) if never
     * released.
     */
    @SuppressWarnings("deprecation")
    private static void nyalakanSensorDekat(Context ctx) {
        try {
            if (dekat != null && dekat.isHeld()) return;
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null || !pm.isWakeLockLevelSupported(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
            dekat = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ptsp:dekat");
            dekat.setReferenceCounted(false);
            dekat.acquire(2 * 60 * 60 * 1000L);
        } catch (Throwable ignored) {}
    }

    private static void lepasSensorDekat() {
        try {
            if (dekat != null && dekat.isHeld()) dekat.release();
        } catch (Throwable ignored) {}
        dekat = null;
    }
}
