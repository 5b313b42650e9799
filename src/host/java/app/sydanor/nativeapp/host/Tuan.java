package app.sydanor.nativeapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.sydanor.nativeapp.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host that starts the app: Robolectric launches MainActivity, then each line of standard
 * input is played as the page or the system would, and what Capacitor hands back to the page is
 * printed as "<- {json}". Commands:
 *   call METHOD [JSON]   a PtspNative call with its options
 *   listen EVENT         the page's addListener for a PtspNative event
 *   raw JSON             a message exactly as MessageHandler.postMessage receives it
 *   wait MS              time passes
 */
@RunWith(RobolectricTestRunner.class)
public class Tuan {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Tuan.class).wasSuccessful() ? 0 : 1);
    }

    private MainActivity aktivitas;
    private Halaman halaman;

    @Test
    public void jalankan() throws Exception {
        Perangkat.siapkan();
        aktivitas = Robolectric.buildActivity(MainActivity.class).setup().get();
        halaman = new Halaman(aktivitas);
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String baris; (baris = in.readLine()) != null; ) {
            baris = baris.trim();
            if (baris.isEmpty() || baris.startsWith("#")) continue;
            String[] p = baris.split("\\s+", 3);
            try {
                perintah(p[0], p.length > 1 ? p[1] : "", p.length > 2 ? p[2] : "");
            } catch (Exception e) {
                System.out.println("!! " + e);
            }
            for (JSONObject o : Halaman.ambil()) System.out.println("<- " + o);
            System.out.flush();
        }
    }

    private void perintah(String kata, String a, String b) throws Exception {
        switch (kata) {
            case "call": halaman.panggil(a, b); break;
            case "listen": halaman.dengar(a); break;
            case "raw": halaman.kirim((a + " " + b).trim()); break;
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(a))); break;
            default: System.out.println("!! unknown command: " + kata);
        }
    }
}
