package app.sydanor.nativeapp.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.media.RingtoneManager;
import android.os.SystemClock;

import app.sydanor.nativeapp.PtspFirebaseService;

import java.util.List;
import app.sydanor.stub.PlayServicesStandIn;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * Device facts the Robolectric host lacks, set in one place for the driver and the tests alike.
 */
public final class Perangkat {
    private Perangkat() {}

    public static void siapkan() {
        Application app = RuntimeEnvironment.getApplication();
        // The wall clock shows today's date (Robolectric's starts near zero).
        SystemClock.setCurrentTimeMillis(new java.util.Date().getTime());
        // Capacitor's Bridge.isMinimumWebViewInstalled() reads the WebView package's version.
        PackageInfo wv = new PackageInfo();
        // Must be in place before MainActivity is built, as Sistem.mulaiApp does after siapkan,
        // because the bridge checks it on start.
        wv.packageName = "com.google.android.webview";
        wv.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(wv);
        // Google Play services' push registration (stubs/gms).
        PlayServicesStandIn.pasang(app);
        // The system binds the app's own messaging service when firebase-messaging asks for it
        // (Robolectric binds nothing by itself); a new token reaches onNewToken this way.
        Intent ikat = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The binder comes from an instance of PtspFirebaseService built and created here once,
        // separate from the instances Sistem builds per push.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ikat,
            new ComponentName(app, PtspFirebaseService.class),
            Robolectric.buildService(PtspFirebaseService.class).create().get().onBind(ikat));
        // The process starts its content providers before anything else runs (FirebaseApp).
        try {
            // Only providers whose class starts with com.google.firebase are created. Any failure,
            // such as a missing class, stops setup with IllegalStateException.
            for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                if (p.name.startsWith("com.google.firebase")) {
                    Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class))
                        .create(p.authority);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // An earpiece and a speaker, for calls too; the proximity sensor can turn the screen off.
        AudioManager am = app.getSystemService(AudioManager.class);
        // The same two devices serve both as output devices and as communication devices.
        List<AudioDeviceInfo> keluaran = List.of(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build());
        shadowOf(am).setOutputDevices(keluaran);
        shadowOf(am).setAvailableCommunicationDevices(keluaran);
        shadowOf(app.getSystemService(PowerManager.class))
            .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        // The full-screen-intent switch starts off, as for a newly installed app.
        PengaturanNotifikasi.layarPenuh = false;
        // The default ringtone plays (30 s long, ready at once).
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
            new ShadowMediaPlayer.MediaInfo(30_000, 0));
    }
}
