/*
 * Robolectric tests that drive the app through host helpers. Sistem moves the app between
 * foreground and background, delivers pushes, taps notifications and advances the clock, while
 * Halaman listens to and calls into the page bridge. Each test starts from a freshly prepared
 * device and clears the static AppState.dalamPanggilan so call state cannot leak between tests,
 * then starts the app. The helpers read the vibrator shadow, the main activity's keep-screen-on
 * flag and the first addListener payload sent to the page.
 */
package app.sydanor.nativeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Vibrator;
import android.view.WindowManager;

import app.sydanor.nativeapp.host.Halaman;
import app.sydanor.nativeapp.host.Perangkat;
import app.sydanor.nativeapp.host.Sistem;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notification taps into the running app, the lock screen and the resume/pause/stop rules. */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {
    private Halaman halaman;

    @Before
    public void mulai() {
        Perangkat.siapkan();
        AppState.dalamPanggilan = false;
        halaman = new Halaman(Sistem.mulaiApp());
    }

    private static boolean bergetar() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).isVibrating();
    }

    private static MainActivity app() { return Sistem.utama.get(); }

    private static boolean layarMenyala() {
        return (app().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Returns the data of the first addListener message, or null when none arrived, which the
     * buka_chat test relies on after recreate.
     */
    private static JSONObject aksi(List<JSONObject> dari) throws Exception {
        for (JSONObject o : dari) if ("addListener".equals(o.optString("methodName"))) return o.getJSONObject("data");
        return null;
    }

    @Test
    public void angkatOnTheCallScreenOpensTheAppOnTheCall() throws Exception {
        halaman.dengar("aksiNative");
        Sistem.keLatar();
        Sistem.push(PushMessagesTest.panggilan("f1"));
        // Call notifications use tag call and the hashCode of "call-" plus the room as id. Passing
        // true taps through to the incoming-call screen, while false opens the app itself, as the
        // locked-screen test does.
        Sistem.ketuk("call", "call-f1".hashCode(), true);
        Sistem.tekanLayar("angkat");
        JSONObject a = aksi(Halaman.ambil());
        assertEquals("angkat", a.getString("aksi"));
        assertEquals("warga-1", a.getString("jid"));
        assertEquals("f1", a.getString("roomId"));
        // Answering brings the app to the front and removes both the call screen and the call
        // notification.
        assertFalse(Sistem.diLatar);
        assertNull(Sistem.layarPanggilan);
        assertNull(Sistem.notifikasi("call", "call-f1".hashCode()));
    }

    @Test
    public void lockedCallTapShowsOverLockUntilTheCallEnds() throws Exception {
        Sistem.keLatar();
        Sistem.kunci(true);
        Sistem.push(PushMessagesTest.panggilan("f2"));
        Sistem.ketuk("call", "call-f2".hashCode(), false);
        // A call tapped while the device is locked puts the main activity over the lock screen
        // with the display kept on.
        assertTrue(shadowOf(app()).getShowWhenLocked());
        assertTrue(layarMenyala());
        assertNull(Sistem.notifikasi("call", "call-f2".hashCode()));
        Halaman.jawaban(halaman.panggil("panggilanBerakhir", null));
        // Once the page reports panggilanBerakhir, 2.5 s is enough for the lock flags to drop,
        // vibration to stop and the app to return to the background.
        Sistem.waktu(2_500);
        assertFalse(shadowOf(app()).getShowWhenLocked());
        assertFalse(layarMenyala());
        assertFalse(bergetar());
        assertTrue(Sistem.diLatar);
    }

    @Test
    public void fallbackReleasesLockFlagsAfter51sButStaysWhenUnlocked() throws Exception {
        Sistem.kunci(true);
        Sistem.keLatar();
        Sistem.push(PushMessagesTest.panggilan("f3"));
        Sistem.ketuk("call", "call-f3".hashCode(), false);
        Sistem.kunci(false);
        // The flags are still set at 50 s and gone by 51.5 s, so the fallback fires in between.
        // Because the device was unlocked meanwhile, the app stays in the foreground.
        Sistem.waktu(50_000);
        assertTrue(shadowOf(app()).getShowWhenLocked());
        Sistem.waktu(1_500);
        assertFalse(shadowOf(app()).getShowWhenLocked());
        assertFalse(Sistem.diLatar);
    }

    @Test
    public void bukaChatCancelsOnlyThatChatAndTheActionWaitsForAListener() throws Exception {
        Sistem.keLatar();
        Sistem.push(Map.of("jid", "warga-1", "nama", "Budi", "body", "Halo"));
        Sistem.push(Map.of("jid", "warga-2", "nama", "Sari", "body", "Permisi"));
        // Tapping one chat cancels only that conversation's notification, and the summary recounts
        // to the one that remains.
        Sistem.ketuk("chat", "warga-1".hashCode(), false);
        assertNull(Sistem.notifikasi("chat", "warga-1".hashCode()));
        assertNotNull(Sistem.notifikasi("chat", "warga-2".hashCode()));
        assertEquals("1 percakapan baru", Sistem.notifikasi("chat", PtspFirebaseService.ID_RINGKASAN)
            .getNotification().extras.getString(Notification.EXTRA_TEXT));
        // The action is held until a listener subscribes and is delivered then, even though the
        // tap came first.
        halaman.dengar("aksiNative");
        JSONObject a = aksi(Halaman.ambil());
        assertEquals("buka_chat", a.getString("aksi"));
        assertEquals("warga-1", a.getString("jid"));
        // After the activity is recreated no action arrives, so a pending action is delivered
        // once.
        Sistem.utama.recreate();
        Sistem.tunggu();
        assertNull(aksi(Halaman.ambil()));
    }

    @Test
    public void resumeWithActiveCallRingsNativelyFor45Seconds() {
        Sistem.keLatar();
        Sistem.push(PushMessagesTest.panggilan("f4"));
        // Coming to the front with a call pending swaps the call notification for native ringing
        // and vibration, which stop on their own after 45 s.
        Sistem.keDepan();
        assertNull(Sistem.notifikasi("call", "call-f4".hashCode()));
        assertTrue(DeringNative.aktif());
        assertTrue(bergetar());
        Sistem.waktu(45_000);
        assertFalse(DeringNative.aktif());
        assertFalse(bergetar());
    }

    @Test
    public void pauseInCallKeepsWebViewRunningAndStopOutsideCallClearsLockFlags() throws Exception {
        Sistem.keLatar();
        Sistem.push(PushMessagesTest.panggilan("f5"));
        Sistem.ketuk("call", "call-f5".hashCode(), false);
        // Setting the flag by hand stands for the page being in a call. Going to the background
        // then keeps the WebView resumed and the screen on. Once the flag is cleared, the next
        // trip to the background drops the lock-screen flags.
        AppState.dalamPanggilan = true;
        Sistem.keLatar();
        assertTrue(shadowOf(app().getBridge().getWebView()).wasOnResumeCalled());
        assertTrue(layarMenyala());
        Sistem.keDepan();
        AppState.dalamPanggilan = false;
        Sistem.keLatar();
        assertFalse(shadowOf(app()).getShowWhenLocked());
        assertFalse(layarMenyala());
    }

    @Test
    public void ambilTokenResolvesWithTheIssuedPushToken() throws Exception {
        JSONObject r = Halaman.jawaban(halaman.panggil("ambilToken", null));
        String token = r.getJSONObject("data").getString("token");
        // Length above 100 only checks that a non-trivial token came back. A second call must
        // return the same token.
        assertTrue(token.length() > 100);
        assertEquals(token, Halaman.jawaban(halaman.panggil("ambilToken", null)).getJSONObject("data").getString("token"));
    }
}
