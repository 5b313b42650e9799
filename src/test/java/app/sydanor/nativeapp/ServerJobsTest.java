/*
 * Tests the jobs that post to the server. They run a `PtspServer` on localhost:8787 where session
 * "s1" may post messages to "warga-1" only, and they set the cookie "sid=s1" through
 * `Sistem.cookie`. Each test starts a job with a push (`Sistem.push`), a new token
 * (`Sistem.tokenBaru`) or a notification action (`Sistem.tekan`). It then checks the lists the
 * server recorded and the notifications found under "chat" or "call". The server is stopped after
 * each test so the port can be bound again by the next one.
 */
package app.sydanor.nativeapp;

import static org.junit.Assert.*;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import app.sydanor.nativeapp.host.Perangkat;
import app.sydanor.nativeapp.host.Sistem;
import app.sydanor.stub.PtspServer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs that post to the app's server, against the stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private PtspServer server;

    @Before
    public void mulai() throws Exception {
        Perangkat.siapkan();
        AppState.foreground = false;
        // Only session "s1" may post messages, and only to "warga-1". A post to /api/kirim for
        // "warga-2" therefore gets 403, which the reply-failure test relies on.
        server = new PtspServer(8787, Map.of("s1", Set.of("warga-1")));
        Sistem.cookie("sid=s1");
    }

    @After
    public void henti() { server.henti(); }

    /**
     * A chat's notification is looked up under the id jid.hashCode(). If the app used other ids,
     * these lookups would return null.
     */
    private static int idChat(String jid) { return jid.hashCode(); }

    private static List<NotificationCompat.MessagingStyle.Message> pesanDi(String jid) {
        StatusBarNotification s = Sistem.notifikasi("chat", idChat(jid));
        return NotificationCompat.MessagingStyle
            .extractMessagingStyleFromNotification(s.getNotification()).getMessages();
    }

    @Test
    public void newTokenIsPostedForTheSession() {
        Sistem.tokenBaru("tok-123");
        assertEquals("tok-123", server.token.get("s1"));
    }

    @Test
    public void tolakCancelsTheCallAndPostsTheDecline() throws Exception {
        Sistem.push(Map.of("type", "wa_call", "roomId", "r1", "jid", "warga-1", "nama", "Budi", "mode", "suara"));
        // A call's notification id is the hash of "call-" plus the roomId. With no roomId, as in
        // the next test, it is the hash of "call-" alone.
        int id = "call-r1".hashCode();
        Sistem.tekan("call", id, "Tolak", null);
        assertNull(Sistem.notifikasi("call", id));
        assertEquals(List.of("r1"), server.tolak);
    }

    @Test
    public void tolakWithoutRoomPostsNothing() throws Exception {
        Sistem.push(Map.of("type", "wa_call", "jid", "warga-1", "nama", "Budi"));
        int id = "call-".hashCode();
        Sistem.tekan("call", id, "Tolak", null);
        assertNull(Sistem.notifikasi("call", id));
        assertTrue(server.tolak.isEmpty());
    }

    @Test
    public void dibacaPostsTheMarkAndRemovesChatAndSummary() throws Exception {
        Sistem.push(Map.of("jid", "warga-1", "nama", "Budi", "body", "Halo"));
        assertNotNull(Sistem.notifikasi("chat", PtspFirebaseService.ID_RINGKASAN));
        Sistem.tekan("chat", idChat("warga-1"), "Tandai dibaca", null);
        // A read mark is recorded as "session|jid", the session coming from the sid cookie set in
        // mulai.
        assertEquals(List.of("s1|warga-1"), server.dibaca);
        assertNull(Sistem.notifikasi("chat", idChat("warga-1")));
        assertNull(Sistem.notifikasi("chat", PtspFirebaseService.ID_RINGKASAN));
    }

    @Test
    public void balasSendsThenMarksReadAndShowsTheReply() throws Exception {
        Sistem.push(Map.of("jid", "warga-1", "nama", "Budi", "body", "Halo"));
        Sistem.tekan("chat", idChat("warga-1"), "Balas", "Siap, Pak");
        assertEquals(List.of("s1|warga-1|Siap, Pak"), server.pesan);
        assertEquals(List.of("s1|warga-1"), server.dibaca);
        List<NotificationCompat.MessagingStyle.Message> m = pesanDi("warga-1");
        assertEquals("Siap, Pak", m.get(m.size() - 1).getText().toString());
        assertEquals("Anda", m.get(m.size() - 1).getPerson().getName().toString());
    }

    @Test
    public void balasFailuresShowTheirOwnMessageAndEmptySendsNothing() throws Exception {
        Sistem.push(Map.of("jid", "warga-2", "nama", "Sari", "body", "Halo"));
        Sistem.tekan("chat", idChat("warga-2"), "Balas", "   ");
        assertEquals(1, pesanDi("warga-2").size());

        Sistem.tekan("chat", idChat("warga-2"), "Balas", "Boleh?");
        NotificationCompat.MessagingStyle.Message m = pesanDi("warga-2").get(pesanDi("warga-2").size() - 1);
        // "warga-2" is not allowed for "s1", so the server answers 403. The notification then ends
        // with a "Balasan ditolak" line from "Sistem", and no read mark is posted.
        assertTrue(m.getText().toString().contains("Balasan ditolak"));
        assertEquals("Sistem", m.getPerson().getName().toString());
        assertTrue(server.dibaca.isEmpty());

        // With the server stopped the post cannot connect, and the notification shows "Balasan
        // gagal terkirim" instead.
        server.henti();
        Sistem.tekan("chat", idChat("warga-2"), "Balas", "Lagi");
        m = pesanDi("warga-2").get(pesanDi("warga-2").size() - 1);
        assertTrue(m.getText().toString().contains("Balasan gagal terkirim"));
        // pesan stays empty: the only post that reached /api/kirim was refused with 403, and the
        // last one never reached the server.
        assertTrue(server.pesan.isEmpty());
    }
}
