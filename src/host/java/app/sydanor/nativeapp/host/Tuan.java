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
import org.robolectric.android.controller.ActivityController;

/**
 * The host that starts the app: Robolectric launches MainActivity, then each line of standard
 * input is played as the page or the system would, and what Capacitor hands back to the page is
 * printed as "<- {json}". Commands:
 *   call METHOD [JSON]   a PtspNative call with its options
 *   listen EVENT         the page's addListener for a PtspNative event
 *   raw JSON             a message exactly as MessageHandler.postMessage receives it
 *   wait MS              time passes
 *   cookie NAME=VALUE    the page's session cookie for the app's server
 *   token TOKEN          a new push token, as FCM delivers it
 *   push JSON            a push data message, as FCM delivers it
 *   background | foreground   the user leaves the app or comes back to it
 *   notifs               lists the posted notifications
 *   action TAG ID LABEL [TEXT]  presses a notification's action (TEXT: the typed reply)
 */
@RunWith(RobolectricTestRunner.class)
public class Tuan {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Tuan.class).wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> kendali;
    private MainActivity aktivitas;
    private Halaman halaman;

    @Test
    public void jalankan() throws Exception {
        Perangkat.siapkan();
        kendali = Robolectric.buildActivity(MainActivity.class).setup();
        aktivitas = kendali.get();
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

    private static java.util.Map<String, String> peta(String json) throws Exception {
        JSONObject o = new JSONObject(json);
        java.util.Map<String, String> m = new java.util.LinkedHashMap<>();
        for (java.util.Iterator<String> k = o.keys(); k.hasNext(); ) { String n = k.next(); m.put(n, o.getString(n)); }
        return m;
    }

    private void perintah(String kata, String a, String b) throws Exception {
        switch (kata) {
            case "call": halaman.panggil(a, b); break;
            case "listen": halaman.dengar(a); break;
            case "raw": halaman.kirim((a + " " + b).trim()); break;
            case "cookie": Sistem.cookie(a); break;
            case "token": Sistem.tokenBaru(a); break;
            case "push": Sistem.push(peta(a + " " + b)); break;
            case "background": kendali.pause().stop(); break;
            case "foreground": kendali.restart().resume(); break;
            case "notifs": System.out.print(Sistem.daftar()); break;
            case "action": {
                // TAG ID LABEL [TEXT]: the label may hold spaces ("Tandai dibaca"); what follows
                // it is the typed reply.
                String[] r = b.split("\\s+", 2);
                int id = Integer.parseInt(r[0]);
                String sisa = r.length > 1 ? r[1] : "";
                android.service.notification.StatusBarNotification n = Sistem.notifikasi(a, id);
                String label = sisa;
                if (n != null) for (android.app.Notification.Action x : n.getNotification().actions) {
                    String t = String.valueOf(x.title);
                    if (sisa.equals(t) || sisa.startsWith(t + " ")) label = t;
                }
                String teks = sisa.length() > label.length() ? sisa.substring(label.length() + 1) : null;
                Sistem.tekan(a, id, label, teks);
                break;
            }
            case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(a))); break;
            default: System.out.println("!! unknown command: " + kata);
        }
    }
}
