/*
 * Drives the app under Robolectric from standard input. main runs the one JUnit test, which
 * prepares the device, launches MainActivity through Sistem and wraps it in a Halaman. It then
 * reads lines, splits each into a command word and up to two arguments, and dispatches them in
 * perintah. After every line Sistem.tunggu lets the app settle, and laporkan prints and drains
 * what came back to the page, new toasts, foreign screens opened and a new permission prompt.
 */
package app.sydanor.nativeapp.host;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The host that starts the app: Robolectric launches MainActivity, then each line of standard
 * input is played as the page, the user or the system would, and what Capacitor hands back to
 * the page is printed as "<- {json}" (README.md lists the commands).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Tuan {

    /**
     * Running through JUnitCore gives the Robolectric runner its Android environment; failures'
     * traces go to stderr and the exit status is 0 only when the test passed.
     */
    public static void main(String[] args) {
        org.junit.runner.Result r = new JUnitCore().run(Tuan.class);
        for (org.junit.runner.notification.Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    private Halaman halaman;
    /**
     * Count of toasts already printed; laporkan moves it up to ShadowToast.shownToastCount, so a
     * toast is counted once.
     */
    private int toast = 0;
    /**
     * The prompt array last printed, compared by identity so a prompt still showing is not printed
     * again while a new one is.
     */
    private String[] ditanya;

    @Test
    public void jalankan() throws Exception {
        // Runs before mulaiApp so the Firebase providers, WebView package and audio devices exist
        // when MainActivity is set up.
        Perangkat.siapkan();
        halaman = new Halaman(Sistem.mulaiApp());
        System.out.println("ready");
        laporkan();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String baris; (baris = in.readLine()) != null; ) {
            baris = baris.trim();
            if (baris.isEmpty() || baris.startsWith("#")) continue;
            // Limit 3 keeps everything after the second word whole; for raw {"x": 1} a is {"x":
            // and b is 1}, which raw and push join back with one space.
            String[] p = baris.split("\\s+", 3);
            try {
                perintah(p[0], p.length > 1 ? p[1] : "", p.length > 2 ? p[2] : "");
                // Settling here means each report shows the effects of the command, including
                // service starts and app threads.
                Sistem.tunggu();
            } catch (Exception e) {
                // A failing command is reported and the loop goes on; laporkan still runs for that
                // line.
                System.out.println("!! " + e);
            }
            laporkan();
        }
    }

    /** Prints what Capacitor handed to the page, new toasts and screens the app opened. */
    private void laporkan() {
        for (JSONObject o : Halaman.ambil()) {
            // A screen frame's JPEG is shown by its start and size only.
            JSONObject d = o.optJSONObject("data");
            String jpeg = d == null ? null : d.optString("data", null);
            // Only a string data.data longer than 40 chars is cut; 1000 chars print as its first
            // 16 plus "…(1000 base64 chars)".
            if (jpeg != null && jpeg.length() > 40) {
                try { d.put("data", jpeg.substring(0, 16) + "…(" + jpeg.length() + " base64 chars)"); } catch (Exception ignored) {}
            }
            System.out.println("<- " + o);
        }
        for (; toast < ShadowToast.shownToastCount(); toast++) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent i : Sistem.lainnya) {
            Intent isi = i.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("opened: " + i.toUri(0) + (isi == null ? "" : " sharing: " + isi.toUri(0)
                + (isi.hasExtra(Intent.EXTRA_STREAM) ? " stream=" + isi.getParcelableExtra(Intent.EXTRA_STREAM) : "")));
        }
        // Cleared so each foreign screen is printed once; Sistem.layarLain stays set, so back
        // still returns from it.
        Sistem.lainnya.clear();
        if (Sistem.izinDiminta != null && Sistem.izinDiminta != ditanya) {
            ditanya = Sistem.izinDiminta;
            System.out.println("permission prompt: " + String.join(", ", ditanya));
        }
        System.out.flush();
    }

    private static Map<String, String> peta(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        Map<String, String> m = new LinkedHashMap<>();
        for (Iterator<String> k = o.keys(); k.hasNext(); ) { String n = k.next(); m.put(n, o.getString(n)); }
        return m;
    }

    private void perintah(String kata, String a, String b) throws Exception {
        switch (kata) {
            // call blocks until its own callbackId is answered or Halaman.tunggu gives up; listen
            // does not wait.
            case "call": Halaman.tunggu(halaman.panggil(a, b)); break;
            case "listen": halaman.dengar(a); break;
            case "raw": halaman.kirim((a + " " + b).trim()); break;
            case "wait": Sistem.waktu(Long.parseLong(a)); break;
            case "cookie": Sistem.cookie(a); break;
            case "token": Sistem.tokenBaru(a); break;
            case "push": Sistem.push(peta((a + " " + b).trim())); break;
            case "background": Sistem.keLatar(); break;
            case "foreground": Sistem.keDepan(); break;
            case "lock": Sistem.kunci(true); break;
            case "unlock": Sistem.kunci(false); break;
            case "consent": Sistem.setujuiLayar("allow".equals(a)); break;
            case "capturestop": app.sydanor.stub.ScreenCaptureStandIn.hentikanSemua(); break;
            case "allow": Sistem.jawabIzin(true); break;
            case "deny": Sistem.jawabIzin(false); break;
            case "back": Sistem.kembali(); break;
            case "setting": Sistem.pengaturan("on".equals(a)); break;
            case "backanswer": Halaman.jawabanBack = a; break;
            case "history": org.robolectric.Shadows.shadowOf(Sistem.utama.get().getBridge().getWebView()).pushEntryToHistory(a); break;
            case "download": {
                // download URL [MIMETYPE [DISPOSITION]]: r[0] is passed as the mimetype and r[1]
                // as contentDisposition, with content length 0.
                String[] r = b.isEmpty() ? new String[0] : b.split("\\s+", 2);
                org.robolectric.Shadows.shadowOf(Sistem.utama.get().getBridge().getWebView()).getDownloadListener()
                    .onDownloadStart(a, "Mozilla/5.0", r.length > 1 ? r[1] : null, r.length > 0 ? r[0] : null, 0);
                break;
            }
            case "notifs": System.out.print(Sistem.daftar()); break;
            case "tap": Sistem.ketuk(a, Integer.parseInt(b), false); break;
            case "fullscreen": Sistem.ketuk(a, Integer.parseInt(b), true); break;
            case "press": Sistem.tekanLayar(a); break;
            case "action": {
                // TAG ID LABEL [TEXT]: the label may hold spaces ("Tandai dibaca"); what follows
                // it is the typed reply.
                String[] r = b.split("\\s+", 2);
                int id = Integer.parseInt(r[0]);
                String sisa = r.length > 1 ? r[1] : "";
                android.service.notification.StatusBarNotification n = Sistem.notifikasi(a, id);
                String label = sisa;
                // For "Balas halo" with an action titled "Balas", label becomes "Balas" and the
                // reply "halo"; with no match the whole rest stays the label and Sistem.tekan
                // throws.
                if (n != null) for (android.app.Notification.Action x : n.getNotification().actions) {
                    String t = String.valueOf(x.title);
                    if (sisa.equals(t) || sisa.startsWith(t + " ")) label = t;
                }
                // Null when nothing follows the label; Sistem.tekan then fills a reply input with
                // an empty string.
                String teks = sisa.length() > label.length() ? sisa.substring(label.length() + 1) : null;
                Sistem.tekan(a, id, label, teks);
                break;
            }
            default: System.out.println("!! unknown command: " + kata);
        }
    }
}
