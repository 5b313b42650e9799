package app.sydanor.nativeapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.BridgeActivity;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The web page as seen by the native side: it posts plugin calls as the page's JS does (the JSON
 * that Capacitor's MessageHandler.postMessage receives) and keeps what Capacitor hands back.
 */
public final class Halaman {
    /** Everything Capacitor handed to the page, oldest first, not yet taken. */
    private static final List<JSONObject> masuk = new ArrayList<>();
    /** What the page's tutupLapisanTeratas script answers: ya, tidak or nol. */
    public static volatile String jawabanBack = "tidak";

    private final Object jembatan;
    private int nomor = 0;

    public Halaman(BridgeActivity a) {
        // Capacitor registers its JS interface under "androidBridge". The shadow hands back that
        // object so postMessage can be called on it by reflection in kirim.
        jembatan = shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // masuk is static and shared by every Halaman, so a new page starts empty and sees nothing
        // left from an earlier start.
        synchronized (masuk) { masuk.clear(); }
    }

    /**
     * Fed by HalamanWebView for each fromNative script. Text that is not a JSON object throws, so
     * a malformed message fails the step instead of vanishing.
     */
    static void terima(String json) {
        try {
            JSONObject o = new JSONObject(json);
            synchronized (masuk) { masuk.add(o); }
        } catch (Exception e) {
            throw new IllegalStateException("not JSON from Capacitor: " + json, e);
        }
    }

    /** Posts one message exactly as given; returns its callbackId. */
    public String kirim(String json) throws Exception {
        // diam runs the plugin call and whatever it posts before this returns. The callbackId is
        // read from the posted text, so it is "" when the message has none.
        jembatan.getClass().getMethod("postMessage", String.class).invoke(jembatan, json);
        diam();
        return new JSONObject(json).optString("callbackId");
    }

    /** Calls a PtspNative method with the given options (JSON text, or null). */
    public String panggil(String metode, String opsi) throws Exception {
        // callbackIds count 1, 2, 3… per Halaman. Null or empty options are sent as {}.
        JSONObject m = new JSONObject()
            .put("type", "message").put("callbackId", String.valueOf(++nomor))
            .put("pluginId", "PtspNative").put("methodName", metode)
            .put("options", opsi == null || opsi.isEmpty() ? new JSONObject() : new JSONObject(opsi));
        return kirim(m.toString());
    }

    /** Adds a listener for a PtspNative event, as the page's addListener does. */
    public String dengar(String acara) throws Exception {
        return panggil("addListener", new JSONObject().put("eventName", acara).toString());
    }

    /** Runs what is due on every looper: Capacitor's plugin thread, then the main thread. */
    public static void diam() {
        // Three passes, because work run on one looper can post to another (the plugin thread
        // answering on the main thread), and a single pass could leave that unrun.
        for (int i = 0; i < 3; i++) {
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        }
    }

    /** Takes everything handed back since the last call. */
    public static List<JSONObject> ambil() {
        diam();
        synchronized (masuk) {
            // Copied and cleared under the lock, so a message arriving afterwards is kept for the
            // next call.
            List<JSONObject> r = new ArrayList<>(masuk);
            masuk.clear();
            return r;
        }
    }

    /**
     * Waits until the call with this callbackId has been answered: the app's threads run (at most
     * 10 s) and, as on a device, the clock moves on meanwhile, at most 2 s; what was handed back
     * stays to be taken.
     */
    public static void tunggu(String callbackId) throws InterruptedException {
        // Counted in sleeps: System's clock is Robolectric's here.
        long maju = 0;
        // At most 1000 rounds with a 10 ms sleep each, about 10 s. When no answer comes it returns
        // without error, and hasil then gives null.
        for (int kali = 0; kali < 1000; kali++) {
            diam();
            synchronized (masuk) {
                for (JSONObject o : masuk) if (callbackId.equals(o.optString("callbackId"))) return;
            }
            Thread.sleep(10);
            // The clock moves 50 ms per round for the first 40 rounds only: 40 × 50 = 2 000 ms.
            if (maju < 2_000) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                maju += 50;
            }
        }
    }

    /** Waits for the answer to one call (see tunggu) and takes it (the latest), or null. */
    public static JSONObject jawaban(String callbackId) throws InterruptedException {
        tunggu(callbackId);
        // hasil takes everything pending, so answers to other calls are dropped along with this
        // one.
        return hasil(callbackId);
    }

    /** Takes what was handed back for one callbackId (the latest), or null. */
    public static JSONObject hasil(String callbackId) {
        JSONObject r = null;
        // A callbackId answered several times (a listener) yields its last answer.
        for (JSONObject o : ambil()) if (callbackId.equals(o.optString("callbackId"))) r = o;
        return r;
    }
}
