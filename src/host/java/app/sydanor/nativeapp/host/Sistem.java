package app.sydanor.nativeapp.host;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import app.sydanor.nativeapp.AppState;
import app.sydanor.nativeapp.IncomingCallActivity;
import app.sydanor.nativeapp.MainActivity;
import app.sydanor.nativeapp.PtspFirebaseService;
import app.sydanor.stub.ScreenCaptureStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The system's side of the host: it starts the app's activities and services as Android would,
 * and plays the session cookie, push messages as FCM delivers them, the lock screen and the user
 * tapping posted notifications.
 */
public final class Sistem {
    private Sistem() {}

    /** MainActivity as the system runs it. */
    public static ActivityController<MainActivity> utama;
    /**
     * True only between keLatar and keDepan. Both check it, so repeating either call does nothing.
     */
    public static boolean diLatar = false;
    /** The incoming-call screen, while it shows. */
    public static ActivityController<IncomingCallActivity> layarPanggilan;
    /** Running services, by class. */
    public static final Map<Class<?>, ServiceController<? extends Service>> layanan = new LinkedHashMap<>();
    /** Activities the app started that are not its own (settings screens, chooser), oldest first. */
    public static final List<Intent> lainnya = new ArrayList<>();
    /** The screen of another app that is over the app (the user comes back with back), or null. */
    public static Intent layarLain;
    /** The screen-capture consent screen showing (its intent), or null. */
    public static Intent persetujuanLayar;
    /** The runtime permission prompt showing, with the permissions it asks for, or null. */
    public static String[] izinDiminta;
    /**
     * Start ids rise across all services for the whole run, as the startId of startCommand does.
     */
    private static int nomorStart = 0;

    /** Launches the app, as the launcher does. */
    public static MainActivity mulaiApp() {
        // Forgets everything an earlier start left. Notifications are aligned with the permission
        // before the activity exists.
        layanan.clear();
        lainnya.clear();
        layarPanggilan = null;
        diLatar = false;
        layarLain = null;
        izinDiminta = null;
        persetujuanLayar = null;
        notifikasiSesuaiIzin();
        // tunggu then runs what onCreate asked the system for.
        utama = Robolectric.buildActivity(MainActivity.class).setup();
        tunggu();
        return utama.get();
    }

    public static void keLatar() {
        if (utama == null || diLatar) return;
        // Stopping always goes through pause first, as the activity lifecycle requires.
        utama.pause().stop();
        diLatar = true;
    }

    public static void keDepan() {
        if (utama == null || !diLatar) return;
        utama.restart().resume();
        diLatar = false;
    }

    public static void kunci(boolean terkunci) {
        shadowOf(ctx().getSystemService(KeyguardManager.class)).setKeyguardLocked(terkunci);
    }

    /** Runs what the app asked the system for: activities, services, moving the task back. */
    static void jalankanPermintaan() {
        Intent i;
        // Drains every started activity, including any started while these are being built.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // An intent without a component gets "" here, so it is matched by action below or
            // counted as another app's screen.
            String kelas = i.getComponent() == null ? "" : i.getComponent().getClassName();
            if (kelas.equals(MainActivity.class.getName()) && utama != null) {
                // From the background, onRestart comes before onNewIntent. In the foreground, the
                // activity is paused before onNewIntent and resumed after it.
                if (diLatar) { utama.restart(); diLatar = false; utama.newIntent(i).resume(); }
                else utama.pause().newIntent(i).resume();
            } else if (kelas.equals(MainActivity.class.getName())) {
                // No MainActivity is running, so one is built with this intent.
                utama = Robolectric.buildActivity(MainActivity.class, i).setup();
            } else if (kelas.equals(IncomingCallActivity.class.getName())) {
                // A further call reaches the showing screen through onNewIntent instead of
                // building a second one.
                if (layarPanggilan != null) layarPanggilan.newIntent(i);
                else layarPanggilan = Robolectric.buildActivity(IncomingCallActivity.class, i).setup();
            } else if (kelas.endsWith(".MediaProjectionPermissionActivity")) {
                persetujuanLayar = i;
            } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
                // The prompt is only recorded; jawabIzin answers it.
                izinDiminta = i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            } else {
                // Any other screen covers the app: it is listed for Tuan's report and the app goes
                // to the background until kembali.
                lainnya.add(i);
                layarLain = i;
                keLatar();
            }
        }
        // A finished call screen gets the rest of its lifecycle and is forgotten, so the next call
        // builds a new one.
        if (layarPanggilan != null && layarPanggilan.get().isFinishing()) {
            layarPanggilan.pause().stop().destroy();
            layarPanggilan = null;
        }
        if (utama != null && shadowOf(utama.get()).isTaskMovedToBack()) {
            // Reset so that a single moveTaskToBack is acted on once, not every round.
            ReflectionHelpers.setField(shadowOf(utama.get()), "isTaskMovedToBack", false);
            keLatar();
            System.out.println("task moved to back");
        }
        ShadowApplication sa = shadowOf(RuntimeEnvironment.getApplication());
        while ((i = sa.getNextStoppedService()) != null) hentikan(kelasLayanan(i));
        while ((i = sa.getNextStartedService()) != null) {
            Class<? extends Service> k = kelasLayanan(i);
            // Services of other packages, or unresolvable ones, are skipped.
            if (k == null) continue;
            ServiceController<? extends Service> c = layanan.get(k);
            // One controller per class: onCreate runs on the first start only, and later starts
            // only deliver startCommand.
            if (c == null) { c = Robolectric.buildService(k, i).create(); layanan.put(k, c); }
            c.withIntent(i).startCommand(0, ++nomorStart);
        }
        // Iterates over a copy, because hentikan removes entries. This is where stopSelf is
        // noticed.
        for (Class<?> k : new ArrayList<>(layanan.keySet())) {
            if (shadowOf(layanan.get(k).get()).isStoppedBySelf()) hentikan(k);
        }
    }

    private static void hentikan(Class<?> k) {
        ServiceController<? extends Service> c = layanan.remove(k);
        if (c != null) c.destroy();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> kelasLayanan(Intent i) {
        try {
            ComponentName c = i.getComponent();
            if (c == null) {
                // An implicit intent is resolved through the package manager; with no match there
                // is no class.
                ResolveInfo r = ctx().getPackageManager().resolveService(i, 0);
                if (r == null) return null;
                c = new ComponentName(r.serviceInfo.packageName, r.serviceInfo.name);
            }
            // Only the app's own services are run.
            if (!c.getPackageName().equals(ctx().getPackageName())) return null;
            return (Class<? extends Service>) Class.forName(c.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The user answers the permission prompt: all allowed, or all denied. */
    public static void jawabIzin(boolean izinkan) {
        // Throws unless a prompt is showing and the activity recorded a request.
        ShadowActivity.PermissionsRequest r = shadowOf(utama.get()).getLastRequestedPermission();
        if (izinDiminta == null || r == null) throw new IllegalStateException("no permission prompt");
        izinDiminta = null;
        int[] hasil = new int[r.requestedPermissions.length];
        // Every requested permission gets the same answer; a mix is not possible.
        for (int k = 0; k < hasil.length; k++) hasil[k] = izinkan ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Granted before the result is dispatched, so the app's callback already sees the
        // permission and the notification state that follows it.
        if (izinkan) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
        notifikasiSesuaiIzin();
        // Handed back the way the permission controller returns its result to the activity.
        Intent data = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", hasil);
        // Activity treats a who starting with this prefix as a permission result and routes it to
        // the permission callback.
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, utama.get(), "dispatchActivityResult",
            ReflectionHelpers.ClassParameter.from(String.class, "@android:requestPermissions:"),
            ReflectionHelpers.ClassParameter.from(int.class, r.requestCode),
            ReflectionHelpers.ClassParameter.from(int.class, android.app.Activity.RESULT_OK),
            ReflectionHelpers.ClassParameter.from(Intent.class, data),
            ReflectionHelpers.ClassParameter.from(String.class, "permissions"));
        tunggu();
    }

    /** Notifications are on while POST_NOTIFICATIONS is granted, as on the device (SDK 33+). */
    private static void notifikasiSesuaiIzin() {
        // Until POST_NOTIFICATIONS is granted, notifications are off.
        shadowOf(ctx().getSystemService(NotificationManager.class)).setNotificationsEnabled(
            ctx().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The user turns the switch of the settings screen that the app opened and that is showing:
     * battery optimisation ignored, full-screen intents, or the app's notifications.
     */
    public static void pengaturan(boolean nyala) {
        // The switch is chosen by the action of the settings screen last opened. With none, or any
        // other screen, it throws.
        String aksi = layarLain == null ? "" : String.valueOf(layarLain.getAction());
        switch (aksi) {
            case Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS:
                shadowOf(ctx().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(ctx().getPackageName(), nyala);
                break;
            // This is what PengaturanNotifikasi.canUseFullScreenIntent answers.
            case Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT: PengaturanNotifikasi.layarPenuh = nyala; break;
            case Settings.ACTION_APP_NOTIFICATION_SETTINGS:
                shadowOf(ctx().getSystemService(NotificationManager.class)).setNotificationsEnabled(nyala);
                break;
            default: throw new IllegalStateException("no settings switch showing");
        }
    }

    /** The user answers the screen-capture consent screen. */
    public static void setujuiLayar(boolean izinkan) {
        if (persetujuanLayar == null) throw new IllegalStateException("no consent screen");
        // Cleared before the result is delivered, so the screen counts as answered even if
        // delivery throws.
        Intent i = persetujuanLayar;
        persetujuanLayar = null;
        // A refusal gives RESULT_CANCELED with no data.
        shadowOf(utama.get()).receiveResult(i, izinkan ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED,
            izinkan ? ScreenCaptureStandIn.persetujuan() : null);
        tunggu();
    }

    /** The user presses back: out of another app's screen, else in the app. */
    public static void kembali() {
        if (layarLain != null) {
            // Leaving another app's screen brings the app forward; the app never sees this back
            // press.
            layarLain = null;
            keDepan();
        } else {
            // Otherwise the app's own back callbacks run, and the page answers from
            // Halaman.jawabanBack.
            utama.get().getOnBackPressedDispatcher().onBackPressed();
        }
        tunggu();
    }

    /** The user swipes every notification away. */
    public static void batalSemua() {
        ctx().getSystemService(NotificationManager.class).cancelAll();
    }

    /** The user taps a posted notification (its content, or with layarPenuh its full-screen intent). */
    public static void ketuk(String tag, int id, boolean layarPenuh) throws Exception {
        Notification n = ada(tag, id).getNotification();
        (layarPenuh ? n.fullScreenIntent : n.contentIntent).send();
        // Auto-cancel is applied only on a content tap. A full-screen launch leaves the
        // notification posted.
        if (!layarPenuh && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            ctx().getSystemService(NotificationManager.class).cancel(tag, id);
        }
        tunggu();
    }

    /** The user presses a button (by its view id name) on the incoming-call screen. */
    public static void tekanLayar(String idTombol) {
        if (layarPanggilan == null) throw new IllegalStateException("no incoming-call screen");
        IncomingCallActivity a = layarPanggilan.get();
        a.findViewById(a.getResources().getIdentifier(idTombol, "id", a.getPackageName())).performClick();
        tunggu();
    }

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    /** Sets the page's session cookie for the app's server (as the page's login would). */
    public static void cookie(String nilai) {
        // The cookie is set for the server URL with a trailing "/".
        CookieManager.getInstance().setCookie(AppState.serverUrl(ctx()) + "/", nilai);
    }

    /** A new push token, delivered to the messaging service as FCM delivers it. */
    public static void tokenBaru(String token) {
        keFcm(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
    }

    /** A data message, delivered to the messaging service as FCM delivers it. */
    public static void push(Map<String, String> data) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Every value goes in as a string extra, the form FCM data messages take.
        for (Map.Entry<String, String> e : data.entrySet()) i.putExtra(e.getKey(), e.getValue());
        keFcm(i);
    }

    private static void keFcm(Intent i) {
        // A fresh service instance handles each message.
        Robolectric.buildService(PtspFirebaseService.class).create().get().handleIntent(i);
        tunggu();
    }

    /** A posted notification by tag (null or "-" for none) and id, or null. */
    public static StatusBarNotification notifikasi(String tag, int id) {
        // "-" lets a command line name a notification that has no tag.
        String t = "-".equals(tag) ? null : tag;
        for (StatusBarNotification s : ctx().getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Objects.equals lets a null tag match a null tag.
            if (java.util.Objects.equals(t, s.getTag()) && s.getId() == id) return s;
        }
        return null;
    }

    private static StatusBarNotification ada(String tag, int id) {
        StatusBarNotification s = notifikasi(tag, id);
        if (s == null) throw new IllegalArgumentException("no notification " + tag + " " + id);
        return s;
    }

    /** One line per posted notification: tag, id, title, text and its actions. */
    public static String daftar() {
        StringBuilder b = new StringBuilder();
        for (StatusBarNotification s : ctx().getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = s.getNotification();
            b.append("notification ").append(s.getTag()).append(' ').append(s.getId())
                .append(" title=").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                .append(" text=").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            // A notification without actions has null here.
            if (n.actions != null) for (Notification.Action a : n.actions) b.append(" [").append(a.title).append(']');
            b.append('\n');
        }
        return b.toString();
    }

    /** The user presses an action (by its label) of a posted notification; a reply carries text. */
    public static void tekan(String tag, int id, String label, String balasan) throws Exception {
        // Acts on the first action whose label matches; no match throws after the loop.
        for (Notification.Action a : ada(tag, id).getNotification().actions) {
            if (!label.equals(String.valueOf(a.title))) continue;
            Intent isi = new Intent();
            RemoteInput[] ri = a.getRemoteInputs();
            // Only the first remote input is filled; a null reply goes in as "".
            if (ri != null && ri.length > 0) {
                Bundle hasil = new Bundle();
                hasil.putCharSequence(ri[0].getResultKey(), balasan == null ? "" : balasan);
                RemoteInput.addResultsToIntent(ri, isi, hasil);
            }
            // The reply travels as the fill-in intent of the action's PendingIntent.
            a.actionIntent.send(ctx(), 0, isi);
            tunggu();
            return;
        }
        throw new IllegalArgumentException("no action " + label);
    }

    /**
     * Lets the app's own background threads (network posts) finish, then runs what is due and
     * what the app asked the system for, until nothing more happens.
     */
    public static void tunggu() {
        // Five rounds, because each round can start work (an activity, a service, a thread) that
        // only the next round runs.
        for (int putaran = 0; putaran < 5; putaran++) {
            Halaman.diam();
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                // App threads are recognised by the default "Thread-N" name plus a frame of the
                // app. Each is waited on for at most 15 s.
                if (e.getKey() != Thread.currentThread() && e.getKey().getName().matches("Thread-\\d+")
                        && diApp(e.getValue())) {
                    try { e.getKey().join(15_000); } catch (InterruptedException ignored) {}
                }
            }
            Halaman.diam();
            jalankanPermintaan();
        }
    }

    /** A thread the app itself started (a network post), not a library's. */
    private static boolean diApp(StackTraceElement[] jejak) {
        for (StackTraceElement f : jejak) {
            // Host classes are excluded, so threads busy in host code are not waited on.
            if (f.getClassName().startsWith("app.sydanor.nativeapp.") && !f.getClassName().contains(".host.")) return true;
        }
        return false;
    }

    /** Time passes: what is due meanwhile runs, and the system answers as it goes. */
    public static void waktu(long ms) {
        // In steps of 50 ms, so that timers on the app's own threads keep their pace.
        for (long t = 0; t < ms; t += 50) {
            // The last step takes only what is left, e.g. waktu(120) steps 50, 50, 20.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
            Halaman.diam();
            // Every tenth step, i.e. every 500 ms, also runs the threads and the system's
            // requests.
            if ((t / 50) % 10 == 9) tunggu();
        }
        tunggu();
    }
}
