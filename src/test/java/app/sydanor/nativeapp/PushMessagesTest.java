/*
 * Tests how pushes delivered in the background become notifications; AppState.foreground is
 * cleared before each test because a foreground app posts nothing. panggilan builds a voice-call
 * push for a room and is reused by CallFlowTest, and bergetar reads the vibrator shadow. Call
 * notifications use tag call with the hash of "call-" plus the room, and chats use tag chat with
 * the hash of the jid.
 */
package app.sydanor.nativeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import app.sydanor.nativeapp.host.Perangkat;
import app.sydanor.nativeapp.host.Sistem;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push messages as FCM delivers them while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    @Before
    public void mulai() {
        Perangkat.siapkan();
        AppState.foreground = false;
    }

    static Map<String, String> panggilan(String room) {
        return Map.of("type", "wa_call", "roomId", room, "jid", "warga-1", "nama", "Budi", "akun", "Warga", "mode", "suara");
    }

    static boolean bergetar() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).isVibrating();
    }

    @Test
    public void incomingCallPostsFullScreenCallNotificationAndRings() {
        Sistem.push(panggilan("c1"));
        // The title comes from the call mode, and the text is nama · akun. The notification is
        // insistent, with Tolak before Angkat, and its full-screen intent targets
        // IncomingCallActivity while the ring service is running.
        StatusBarNotification s = Sistem.notifikasi("call", "call-c1".hashCode());
        Notification n = s.getNotification();
        assertEquals("📞 Panggilan suara masuk", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Budi · Warga", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Tolak", n.actions[0].title.toString());
        assertEquals("Angkat", n.actions[1].title.toString());
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals(IncomingCallActivity.class.getName(),
            shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(bergetar());
        assertNotNull(Sistem.layanan.get(DeringMasukService.class));
    }

    @Test
    public void repeatWithinFiveSecondsIsDroppedAndForegroundShowsNothing() {
        Sistem.push(panggilan("c2"));
        // After all notifications are cleared, the same room pushed again within 5 s is dropped.
        // Once 5 s have passed it is posted again.
        Sistem.batalSemua();
        Sistem.push(panggilan("c2"));
        assertNull(Sistem.notifikasi("call", "call-c2".hashCode()));
        Sistem.waktu(5_000);
        Sistem.push(panggilan("c2"));
        assertNotNull(Sistem.notifikasi("call", "call-c2".hashCode()));

        // With the app in the foreground, neither the call push nor the chat push posts anything.
        AppState.foreground = true;
        Sistem.push(panggilan("c3"));
        Sistem.push(Map.of("jid", "warga-3", "nama", "Ani", "body", "Halo"));
        assertNull(Sistem.notifikasi("call", "call-c3".hashCode()));
        assertNull(Sistem.notifikasi("chat", "warga-3".hashCode()));
    }

    @Test
    public void callEndCarryingKindCallClearsEverythingAndClosesTheScreen() throws Exception {
        Sistem.push(panggilan("c4"));
        Sistem.push(panggilan("c5"));
        // A call_end of kind call naming only c4 also clears c5's notification, stops vibration
        // and closes the call screen.
        Sistem.ketuk("call", "call-c4".hashCode(), true);
        assertNotNull(Sistem.layarPanggilan);
        Sistem.push(Map.of("type", "call_end", "kind", "call", "roomId", "c4"));
        assertNull(Sistem.notifikasi("call", "call-c4".hashCode()));
        assertNull(Sistem.notifikasi("call", "call-c5".hashCode()));
        assertFalse(bergetar());
        assertNull(Sistem.layarPanggilan);
    }

    @Test
    public void chatMessagesGroupPerConversationWithSummary() {
        // Messages with the same jid stack in order in one MessagingStyle notification. Without
        // nama the sender name Sari is taken from the title. The summary counts conversations, not
        // messages: three messages give 2.
        Sistem.push(Map.of("jid", "warga-1", "nama", "Budi", "body", "Halo"));
        Sistem.push(Map.of("jid", "warga-1", "nama", "Budi", "body", "Apa kabar?"));
        Sistem.push(Map.of("jid", "warga-2", "title", "💬 Pesan Baru: Sari", "body", "Permisi"));
        NotificationCompat.MessagingStyle budi = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(
            Sistem.notifikasi("chat", "warga-1".hashCode()).getNotification());
        assertEquals(2, budi.getMessages().size());
        assertEquals("Apa kabar?", budi.getMessages().get(1).getText().toString());
        NotificationCompat.MessagingStyle sari = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(
            Sistem.notifikasi("chat", "warga-2".hashCode()).getNotification());
        assertEquals("Sari", sari.getMessages().get(0).getPerson().getName().toString());
        Notification ringkasan = Sistem.notifikasi("chat", PtspFirebaseService.ID_RINGKASAN).getNotification();
        assertEquals("2 percakapan baru", ringkasan.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void incomingCallScreenShowsCallerAndDeclines() throws Exception {
        Sistem.push(panggilan("c6"));
        Sistem.ketuk("call", "call-c6".hashCode(), true);
        IncomingCallActivity a = Sistem.layarPanggilan.get();
        assertTrue(shadowOf(a).getShowWhenLocked());
        TextView nama = a.findViewById(a.getResources().getIdentifier("penelepon", "id", a.getPackageName()));
        assertEquals("Budi · Warga", nama.getText().toString());
        // Pressing Tolak closes the screen and cancels its call notification.
        Sistem.tekanLayar("tolak");
        assertNull(Sistem.layarPanggilan);
        assertNull(Sistem.notifikasi("call", "call-c6".hashCode()));
    }
}
