package app.sydanor.nativeapp.host;

import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

/**
 * Device facts the Robolectric host lacks, set in one place for the driver and the tests alike.
 */
public final class Perangkat {
    private Perangkat() {}

    public static void siapkan() {
        // Capacitor's Bridge.isMinimumWebViewInstalled() reads the WebView package's version.
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(wv);
    }
}
