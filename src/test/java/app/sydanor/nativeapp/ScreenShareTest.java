/*
 * Tests screen sharing through the plugin. Before each test the app is started through
 * `Sistem.mulaiApp()` and wrapped in a `Halaman`, and listeners are registered for "frameLayar"
 * and "layarBerhenti". The returned callback ids are later used to pick those events out of
 * `Halaman.ambil()`. A share begins with `mulaiBagi`, and consent is given or refused with
 * `Sistem.setujuiLayar` before the call's answer is read. The tests check frame size and JPEG
 * format, frame count against the "fps" option, and that stopping from the page, from the capture
 * ending or from the notification removes `ScreenShareService` and ends the frames.
 */
package app.sydanor.nativeapp;

import static org.junit.Assert.*;

import android.util.Base64;

import app.sydanor.nativeapp.host.Halaman;
import app.sydanor.nativeapp.host.Perangkat;
import app.sydanor.nativeapp.host.Sistem;
import app.sydanor.stub.ScreenCaptureStandIn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Screen sharing through the plugin, the capture played by the screen-capture stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenShareTest {
    private Halaman halaman;
    private String frame, berhenti;

    @Before
    public void mulai() throws Exception {
        Perangkat.siapkan();
        halaman = new Halaman(Sistem.mulaiApp());
        frame = halaman.dengar("frameLayar");
        berhenti = halaman.dengar("layarBerhenti");
    }

    /**
     * Keeps the "data" object of each event whose "callbackId" equals id, in arrival order, and
     * drops the rest. This lets one list from `Halaman.ambil()` be filtered first for frames and
     * then for stop events. An event with a matching id but no "data" object makes getJSONObject
     * throw and fails the test.
     */
    private List<JSONObject> acara(List<JSONObject> semua, String id) throws Exception {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject o : semua) if (id.equals(o.optString("callbackId"))) r.add(o.getJSONObject("data"));
        return r;
    }

    /**
     * Returns the call id without reading its answer, because the tests read it with
     * `Halaman.jawaban` only after `Sistem.setujuiLayar` has allowed or refused the capture.
     */
    private String mulaiBagi() throws Exception {
        String id = halaman.panggil("mulaiBagiLayar", null);
        Sistem.tunggu();
        return id;
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xxhdpi")
    public void allowedShareSendsJpegFramesUntilStopped() throws Exception {
        String id = mulaiBagi();
        Sistem.setujuiLayar(true);
        assertTrue(Halaman.jawaban(id).getBoolean("success"));
        assertNotNull(Sistem.layanan.get(ScreenShareService.class));
        Sistem.waktu(1_000);
        List<JSONObject> f = acara(Halaman.ambil(), frame);
        assertFalse(f.isEmpty());
        JSONObject satu = f.get(0);
        // With w400dp-h800dp at xxhdpi (3 px per dp) the screen is 1200×2400 px, so the expected
        // 720×1440 frame keeps the screen's 1:2 shape at a smaller size.
        assertEquals(720, satu.getInt("w"));
        assertEquals(1440, satu.getInt("h"));
        byte[] jpeg = Base64.decode(satu.getString("data"), Base64.DEFAULT);
        // A JPEG begins with the bytes FF D8. Masking with 0xFF turns the signed Java byte (-1 for
        // FF) into 255 so it can equal the int.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);

        Halaman.jawaban(halaman.panggil("hentiBagiLayar", null));
        Sistem.tunggu();
        assertNull(Sistem.layanan.get(ScreenShareService.class));
        Sistem.waktu(1_000);
        assertTrue(acara(Halaman.ambil(), frame).isEmpty());

        id = mulaiBagi();
        Sistem.setujuiLayar(false);
        JSONObject r = Halaman.jawaban(id);
        assertEquals("Berbagi layar dibatalkan", r.getJSONObject("error").getString("message"));
    }

    @Test
    public void intervalFollowsAturLayarAndStopsEndTheShare() throws Exception {
        mulaiBagi();
        Sistem.setujuiLayar(true);
        Halaman.jawaban(halaman.panggil("aturLayar", "{\"fps\":2}"));
        Sistem.waktu(2_000);
        int dua = acara(Halaman.ambil(), frame).size();
        // At 2 fps a frame comes every 500 ms, so 2000 ms gives 4 frames; 3 are allowed for a
        // frame that falls on the edge of the window.
        assertTrue("frames at 2 fps: " + dua, dua >= 3 && dua <= 4);
        Halaman.jawaban(halaman.panggil("aturLayar", "{\"fps\":50}"));
        Sistem.waktu(2_000);
        int sepuluh = acara(Halaman.ambil(), frame).size();
        // The call asks for 50 fps, but the count is bounded at 20 in 2000 ms, which is 10 fps.
        assertTrue("frames at 10 fps: " + sepuluh, sepuluh >= 9 && sepuluh <= 20);

        // The system stops the capture: the page hears it once.
        ScreenCaptureStandIn.hentikanSemua();
        Sistem.waktu(500);
        List<JSONObject> semua = Halaman.ambil();
        assertEquals(1, acara(semua, berhenti).size());
        assertNull(Sistem.layanan.get(ScreenShareService.class));

        // Hentikan on the notification stops a new share too, and the page hears it once.
        mulaiBagi();
        Sistem.setujuiLayar(true);
        Sistem.tekan("-", ScreenShareService.NID, "Hentikan", null);
        assertNull(Sistem.layanan.get(ScreenShareService.class));
        Sistem.waktu(500);
        semua = Halaman.ambil();
        assertTrue(acara(semua, frame).isEmpty());
        assertEquals(1, acara(semua, berhenti).size());
    }
}
