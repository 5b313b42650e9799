/*
 * Tests the page calls for vibration, ringing, the call foreground service and call audio, plus
 * RuteSuara called directly. @Before clears the call flag and calls RuteSuara.pulihkan before the
 * app starts, so audio state left by another test does not steer routing. panggil waits for posted
 * work so timers and service starts have run before anything is asserted.
 */
package app.sydanor.nativeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.Vibrator;

import app.sydanor.nativeapp.host.Halaman;
import app.sydanor.nativeapp.host.Perangkat;
import app.sydanor.nativeapp.host.Sistem;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;

/** Ring, vibration, the call service and call audio, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class RingAndCallAudioTest {
    private Halaman halaman;
    private AudioManager am;

    @Before
    public void mulai() {
        Perangkat.siapkan();
        AppState.dalamPanggilan = false;
        RuteSuara.pulihkan(RuntimeEnvironment.getApplication());
        halaman = new Halaman(Sistem.mulaiApp());
        am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    }

    private JSONObject panggil(String metode, String opsi) throws Exception {
        JSONObject r = Halaman.jawaban(halaman.panggil(metode, opsi));
        Sistem.tunggu();
        return r;
    }

    private static boolean bergetar() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).isVibrating();
    }

    @Test
    public void getarVibratesInForegroundUntil60sAfterTheLatestCall() throws Exception {
        // getar keeps vibrating until hentiGetar, and each call restarts the 60 s limit. A second
        // getar at 30 s is still vibrating at 75 s and has stopped by 91 s. In the background
        // getar still succeeds but does not vibrate.
        panggil("getar", null);
        assertTrue(bergetar());
        panggil("hentiGetar", null);
        assertFalse(bergetar());
        panggil("getar", null);
        Sistem.waktu(30_000);
        panggil("getar", null);
        Sistem.waktu(45_000);
        assertTrue(bergetar());
        Sistem.waktu(16_000);
        assertFalse(bergetar());
        Sistem.keLatar();
        assertTrue(panggil("getar", null).getBoolean("success"));
        assertFalse(bergetar());
    }

    @Test
    public void deringPlaysInForegroundAndIsDeferredInBackground() throws Exception {
        // In the foreground deringMulai plays at once without ditunda and stops on deringHenti or
        // after about 60 s. In the background it answers ok with ditunda true and plays nothing.
        JSONObject r = panggil("deringMulai", null).getJSONObject("data");
        assertTrue(r.getBoolean("ok"));
        assertFalse(r.has("ditunda"));
        assertTrue(DeringNative.aktif());
        panggil("deringHenti", null);
        assertFalse(DeringNative.aktif());
        panggil("deringMulai", null);
        Sistem.waktu(60_500);
        assertFalse(DeringNative.aktif());
        Sistem.keLatar();
        r = panggil("deringMulai", null).getJSONObject("data");
        assertTrue(r.getBoolean("ok") && r.getBoolean("ditunda"));
        assertFalse(DeringNative.aktif());
    }

    @Test
    public void mulaiPanggilanRunsTheCallServiceWithItsLocksUntilAkhiri() throws Exception {
        // Both permissions are granted first, so a video call's service type combines microphone
        // and camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        panggil("mulaiPanggilan", "{\"video\":true}");
        assertTrue(AppState.dalamPanggilan);
        CallKeepService s = (CallKeepService) Sistem.layanan.get(CallKeepService.class).get();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
            s.getForegroundServiceType());
        // The call holds a wake lock and one Wi-Fi lock. akhiriPanggilan releases both, stops the
        // service and returns audio mode to normal.
        PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
        WifiManager wm = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        assertTrue(wl.isHeld());
        assertEquals(1, shadowOf(wm).getActiveLockCount());
        panggil("pakaiSpeaker", "{\"on\":false}");
        panggil("akhiriPanggilan", null);
        assertFalse(AppState.dalamPanggilan);
        assertNull(Sistem.layanan.get(CallKeepService.class));
        assertFalse(wl.isHeld());
        assertEquals(0, shadowOf(wm).getActiveLockCount());
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test
    public void speakerEarpieceAndRingbackReportTheirRoute() throws Exception {
        // The info string reports the chosen device and the audio mode. Earpiece and speaker are
        // named telinga and speaker.
        String info = panggil("pakaiSpeaker", "{\"on\":false}").getJSONObject("data").getString("info");
        assertTrue(info, info.contains("dev=telinga") && info.contains("mode=3"));
        info = panggil("pakaiSpeaker", "{\"on\":true}").getJSONObject("data").getString("info");
        assertTrue(info, info.contains("dev=speaker"));
        panggil("pulihkanSuara", null);
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        // A loud ringback plays over the speaker, and its info begins with the player status.
        info = panggil("nadaTunggu", "{\"on\":true,\"loud\":true}").getJSONObject("data").getString("info");
        assertTrue(info, info.startsWith("nada: bermain | ") && info.contains("dev=speaker"));
        panggil("nadaTunggu", "{\"on\":false}");
        assertEquals("nada: mati", NadaTunggu.status());
    }

    @Test
    public void routeRulesHeadsetVolumeFloorGuardAndIdleRestore() {
        android.content.Context c = RuntimeEnvironment.getApplication();
        int maks = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // The 70% floor only when forced.
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
        // Volume 1 stays when forcing is off. With paksaTerapkan(true), atur raises it to
        // round(max × 0.7): for a maximum of 5, 3.5 rounds to 4.
        RuteSuara.atur(c, false);
        assertEquals(1, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        RuteSuara.paksaTerapkan(true);
        RuteSuara.atur(c, false);
        assertEquals(Math.round(maks * 0.7f), am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        RuteSuara.pulihkan(c);

        // The speaker is guarded only when forced.
        RuteSuara.atur(c, false);
        // With forcing off, a switch to the earpiece sticks after 2 s. With forcing on, the route
        // is back on the speaker within 2 s.
        RuteSuara.atur(c, true);
        pindahKeTelinga();
        Sistem.waktu(2_000);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, am.getCommunicationDevice().getType());
        RuteSuara.paksaTerapkan(true);
        RuteSuara.atur(c, true);
        pindahKeTelinga();
        Sistem.waktu(2_000);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.getCommunicationDevice().getType());
        RuteSuara.pulihkan(c);

        // Restoring with nothing active leaves another app's mode alone.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // pulihkan with no route of its own active leaves the mode set by someone else untouched.
        RuteSuara.pulihkan(c);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        am.setMode(AudioManager.MODE_NORMAL);

        // A headset keeps the route: only the mode is set.
        shadowOf(am).setOutputDevices(List.of(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
        // With a wired headset present, forcing only sets the mode. No communication device is
        // chosen, and laporan shows telinga=false.
        RuteSuara.paksaTerapkan(true);
        RuteSuara.atur(c, false);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertNull(am.getCommunicationDevice());
        assertTrue(RuteSuara.laporan(c).contains("telinga=false"));
        RuteSuara.pulihkan(c);
    }

    /**
     * Selects the built-in earpiece from the available devices, acting as an outside change of
     * route.
     */
    private void pindahKeTelinga() {
        for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
            if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) am.setCommunicationDevice(d);
        }
    }
}
