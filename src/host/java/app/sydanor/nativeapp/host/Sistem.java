package app.sydanor.nativeapp.host;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import app.sydanor.nativeapp.PtspFirebaseService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The system's side of the host: the page's session cookie, push tokens as FCM delivers them,
 * and the user pressing a posted notification's actions.
 */
public final class Sistem {
    private Sistem() {}

    static Context ctx() { return RuntimeEnvironment.getApplication(); }

    /** Sets the page's session cookie for the app's server (as the page's login would). */
    public static void cookie(String nilai) {
        String url = ctx().getString(ctx().getResources()
            .getIdentifier("ptsp_server_url", "string", ctx().getPackageName()));
        CookieManager.getInstance().setCookie(url + "/", nilai);
    }

    /** A new push token, delivered to the messaging service as FCM delivers it. */
    public static void tokenBaru(String token) {
        PtspFirebaseService s = Robolectric.buildService(PtspFirebaseService.class).create().get();
        s.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        tunggu();
    }

    /** A data message, delivered to the messaging service as FCM delivers it. */
    public static void push(java.util.Map<String, String> data) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (java.util.Map.Entry<String, String> e : data.entrySet()) i.putExtra(e.getKey(), e.getValue());
        PtspFirebaseService s = Robolectric.buildService(PtspFirebaseService.class).create().get();
        s.handleIntent(i);
        tunggu();
    }

    public static StatusBarNotification notifikasi(String tag, int id) {
        for (StatusBarNotification s : ctx().getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (tag.equals(s.getTag()) && s.getId() == id) return s;
        }
        return null;
    }

    /** One line per posted notification: tag, id, title, text and its actions. */
    public static String daftar() {
        StringBuilder b = new StringBuilder();
        for (StatusBarNotification s : ctx().getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = s.getNotification();
            b.append("notification ").append(s.getTag()).append(' ').append(s.getId())
                .append(" title=").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                .append(" text=").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null) for (Notification.Action a : n.actions) b.append(" [").append(a.title).append(']');
            b.append('\n');
        }
        return b.toString();
    }

    /** The user presses an action (by its label) of a posted notification; a reply carries text. */
    public static void tekan(String tag, int id, String label, String balasan) throws Exception {
        StatusBarNotification s = notifikasi(tag, id);
        if (s == null) throw new IllegalArgumentException("no notification " + tag + " " + id);
        for (Notification.Action a : s.getNotification().actions) {
            if (!label.equals(String.valueOf(a.title))) continue;
            Intent isi = new Intent();
            RemoteInput[] ri = a.getRemoteInputs();
            if (ri != null && ri.length > 0) {
                Bundle hasil = new Bundle();
                hasil.putCharSequence(ri[0].getResultKey(), balasan == null ? "" : balasan);
                RemoteInput.addResultsToIntent(ri, isi, hasil);
            }
            a.actionIntent.send(ctx(), 0, isi);
            tunggu();
            return;
        }
        throw new IllegalArgumentException("no action " + label);
    }

    /** Lets the app's own background threads (network posts) finish, then runs what is due. */
    public static void tunggu() {
        Halaman.diam();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t != Thread.currentThread() && t.getName().matches("Thread-\\d+")) {
                try { t.join(15_000); } catch (InterruptedException ignored) {}
            }
        }
        Halaman.diam();
    }
}
