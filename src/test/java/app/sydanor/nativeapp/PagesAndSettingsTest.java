/*
 * Robolectric tests of the back key, the permission prompts and settings screens shown at start,
 * and the page calls for permission checks, settings, downloads and sharing. The app is not
 * started in @Before because some tests must seed the ptsp preferences first. Sistem.lainnya
 * collects the activities the app started, and terakhirDibuka reads the action of the newest one.
 * panggil waits for posted work after each bridge call so its effects can be asserted.
 */
package app.sydanor.nativeapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Pair;

import app.sydanor.nativeapp.host.Halaman;
import app.sydanor.nativeapp.host.Perangkat;
import app.sydanor.nativeapp.host.Sistem;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The back key, the permission chain and settings, downloads and sharing. */
@RunWith(RobolectricTestRunner.class)
public class PagesAndSettingsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private Halaman halaman;

    @Before
    public void mulai() {
        Perangkat.siapkan();
    }

    private void buka() {
        halaman = new Halaman(Sistem.mulaiApp());
    }

    private JSONObject panggil(String metode, String opsi) throws Exception {
        JSONObject r = Halaman.jawaban(halaman.panggil(metode, opsi));
        Sistem.tunggu();
        return r;
    }

    private String izin() throws Exception {
        return panggil("cekIzin", null).getJSONObject("data").toString();
    }

    /**
     * Returns null when nothing was started, so an assertion fails as a mismatch rather than an
     * index error.
     */
    private static String terakhirDibuka() {
        return Sistem.lainnya.isEmpty() ? null : Sistem.lainnya.get(Sistem.lainnya.size() - 1).getAction();
    }

    @Test
    public void backKeyFollowsThePagesAnswer() {
        buka();
        // With the answer ya, a back press shows no toast.
        Halaman.jawabanBack = "ya";
        Sistem.kembali();
        assertEquals(0, ShadowToast.shownToastCount());
        // With nol and two history entries, back makes the WebView go back once.
        Halaman.jawabanBack = "nol";
        shadowOf(Sistem.utama.get().getBridge().getWebView()).pushEntryToHistory("https://a/1");
        shadowOf(Sistem.utama.get().getBridge().getWebView()).pushEntryToHistory("https://a/2");
        Sistem.kembali();
        assertEquals(1, shadowOf(Sistem.utama.get().getBridge().getWebView()).getGoBackInvocations());
        // With tidak, the first press shows the exit hint. A press 2.5 s later shows the hint
        // again and the app stays. A press 1 s after that sends the app to the background, so the
        // second press must fall within the window.
        Halaman.jawabanBack = "tidak";
        Sistem.kembali();
        assertEquals("Tekan sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        Sistem.waktu(2_500);
        Sistem.kembali();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(Sistem.diLatar);
        Sistem.waktu(1_000);
        Sistem.kembali();
        assertTrue(Sistem.diLatar);
        Halaman.jawabanBack = "tidak";
    }

    @Test
    public void permissionChainAsksThenBatteryThenFullScreenOnResume() {
        buka();
        // On the first start the runtime permissions are requested and minta_izin becomes 1.
        // Denying opens the battery-optimisation screen, and backing out of it opens the
        // full-screen intent settings, two screens in all.
        assertNotNull(Sistem.izinDiminta);
        assertEquals(1, ctx.getSharedPreferences("ptsp", Context.MODE_PRIVATE).getInt("minta_izin", 0));
        Sistem.jawabIzin(false);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, terakhirDibuka());
        Sistem.kembali();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, terakhirDibuka());
        assertEquals(2, Sistem.lainnya.size());
    }

    @Test
    public void permissionChainGoesStraightOnWhenGrantedOrAskedThreeTimes() {
        // With minta_izin already at 3 no permission request is made, and the chain starts at the
        // battery screen.
        ctx.getSharedPreferences("ptsp", Context.MODE_PRIVATE).edit().putInt("minta_izin", 3).commit();
        buka();
        assertNull(Sistem.izinDiminta);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, terakhirDibuka());

        ctx.getSharedPreferences("ptsp", Context.MODE_PRIVATE).edit().putInt("minta_izin", 0).commit();
        // With every permission granted and battery optimisation already ignored, only the
        // full-screen intent settings remain, so exactly one screen is started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(ctx.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(ctx.getPackageName(), true);
        buka();
        assertNull(Sistem.izinDiminta);
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, terakhirDibuka());
        assertEquals(1, Sistem.lainnya.size());
    }

    @Test
    public void izinChecksAsksAndOpensSettingsWithFallback() throws Exception {
        buka();
        // All three flags are false at first. Denying the request and backing out of both settings
        // screens changes none of them.
        assertEquals("{\"notifikasi\":false,\"layarPenuh\":false,\"baterai\":false}", izin());
        Sistem.jawabIzin(false);
        Sistem.kembali();
        Sistem.kembali();
        assertEquals("{\"notifikasi\":false,\"layarPenuh\":false,\"baterai\":false}", izin());
        // mintaIzinNotifikasi asks for POST_NOTIFICATIONS alone, and granting it turns on only
        // notifikasi.
        panggil("mintaIzinNotifikasi", null);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, Sistem.izinDiminta);
        Sistem.jawabIzin(true);
        assertEquals("{\"notifikasi\":true,\"layarPenuh\":false,\"baterai\":false}", izin());

        Sistem.lainnya.clear();
        // Each jenis opens its own settings action, and the notification one carries the package
        // name. Sistem.pengaturan sets what each screen leaves behind, so afterwards notifikasi
        // reads false while layarPenuh and baterai read true.
        panggil("bukaPengaturan", "{\"jenis\":\"notifikasi\"}");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, terakhirDibuka());
        assertEquals(ctx.getPackageName(), Sistem.lainnya.get(0).getStringExtra(Settings.EXTRA_APP_PACKAGE));
        Sistem.pengaturan(false);
        Sistem.kembali();
        panggil("bukaPengaturan", "{\"jenis\":\"layarPenuh\"}");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, terakhirDibuka());
        Sistem.pengaturan(true);
        Sistem.kembali();
        panggil("bukaPengaturan", "{\"jenis\":\"baterai\"}");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, terakhirDibuka());
        Sistem.pengaturan(true);
        Sistem.kembali();
        assertEquals("{\"notifikasi\":false,\"layarPenuh\":true,\"baterai\":true}", izin());

        // A device without the notification settings screen: the app's details screen instead.
        android.content.pm.PackageInfo settings = new android.content.pm.PackageInfo();
        // Registers a settings package with an exported app-details activity that accepts package:
        // URIs.
        settings.packageName = "com.android.settings";
        settings.applicationInfo = new android.content.pm.ApplicationInfo();
        settings.applicationInfo.packageName = settings.packageName;
        shadowOf(ctx.getPackageManager()).installPackage(settings);
        ActivityInfo detail = new ActivityInfo();
        detail.packageName = "com.android.settings";
        detail.applicationInfo = settings.applicationInfo;
        detail.exported = true;
        detail.name = "com.android.settings.AppDetails";
        shadowOf(ctx.getPackageManager()).addOrUpdateActivity(detail);
        IntentFilter f = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        f.addDataScheme("package");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(new ComponentName(detail.packageName, detail.name), f);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        panggil("bukaPengaturan", "{\"jenis\":\"notifikasi\"}");
        // With activity checking on, the notification settings intent cannot resolve, so the app
        // falls back to the details screen for its own package. Checking is switched off again
        // right after the call.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, terakhirDibuka());
        assertEquals(Uri.parse("package:" + ctx.getPackageName()), Sistem.lainnya.get(Sistem.lainnya.size() - 1).getData());
    }

    @Test
    public void unduhAcceptsOnlyTheOwnServerOverHttps() throws Exception {
        buka();
        // The cookie set here must appear as a Cookie header on the download request.
        Sistem.cookie("sid=s9");
        String panjang = "x".repeat(200) + ".pdf";
        // Characters that cannot appear in a file name become underscores, so a/b:c.pdf is saved
        // as Download/a_b_c.pdf.
        assertTrue(panggil("unduh", "{\"url\":\"https://localhost/berkas/1\",\"namaFile\":\"a/b:c.pdf\"}").getBoolean("success"));
        // A 204-character name is cut to 120 characters that still end in .pdf, and the toast
        // names the shortened file.
        assertTrue(panggil("unduh", "{\"url\":\"https://localhost/berkas/2\",\"namaFile\":\"" + panjang + "\"}").getBoolean("success"));
        ShadowDownloadManager dm = shadowOf(ctx.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest q = shadowOf(dm.getRequest(0));
        assertTrue(q.getDestination().toString(), q.getDestination().toString().endsWith("/Download/a_b_c.pdf"));
        assertTrue(q.getRequestHeaders().toString(), q.getRequestHeaders().contains(new Pair<>("Cookie", "sid=s9")));
        String nama = shadowOf(dm.getRequest(1)).getTitle().toString();
        assertEquals(120, nama.length());
        assertTrue(nama.endsWith(".pdf"));
        assertEquals("Mengunduh " + nama + "…", ShadowToast.getTextOfLatestToast());
        // Plain http and a different host are both rejected, so the request count stays at 2.
        assertFalse(panggil("unduh", "{\"url\":\"http://localhost/berkas/3\"}").getBoolean("success"));
        assertFalse(panggil("unduh", "{\"url\":\"https://lain.example/berkas/4\"}").getBoolean("success"));
        assertEquals(2, dm.getRequestCount());

        // For downloads started by the WebView itself, a blob URL only shows a hint, while an
        // https URL on the own server is queued with the User-Agent the WebView passed.
        android.webkit.DownloadListener dl = shadowOf(Sistem.utama.get().getBridge().getWebView()).getDownloadListener();
        dl.onDownloadStart("blob:https://localhost/abc", "UA", null, "image/png", 10);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Berkas ini tidak bisa diunduh langsung"));
        dl.onDownloadStart("https://localhost/f/laporan.pdf", "UA", null, "application/pdf", 10);
        assertEquals(3, dm.getRequestCount());
        assertTrue(shadowOf(dm.getRequest(2)).getRequestHeaders().contains(new Pair<>("User-Agent", "UA")));
    }

    @Test
    public void bagikanSharesTextOrAFileThroughTheFileProvider() throws Exception {
        buka();
        // Text and url are joined by a newline and sent as text/plain through a chooser, whose
        // inner intent is read from EXTRA_INTENT.
        panggil("bagikan", "{\"teks\":\"Lihat\",\"url\":\"https://x/y\",\"judul\":\"J\"}");
        Intent kirim = Sistem.lainnya.get(Sistem.lainnya.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", kirim.getType());
        assertEquals("Lihat\nhttps://x/y", kirim.getStringExtra(Intent.EXTRA_TEXT));
        Sistem.kembali();
        // A base64 file is written under cache/share with its name made safe, c/d.txt becoming
        // c_d.txt. It is shared as a FileProvider content URI with read permission, and its bytes
        // must match the text checked at the end.
        panggil("bagikan", "{\"base64\":\"aGFsbw==\",\"namaFile\":\"c/d.txt\",\"mime\":\"text/plain\"}");
        kirim = Sistem.lainnya.get(Sistem.lainnya.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://app.sydanor.nativeapp.fileprovider/share/c_d.txt"), kirim.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((kirim.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("halo", new String(Files.readAllBytes(new File(ctx.getCacheDir(), "share/c_d.txt").toPath())));
    }
}
