package app.sydanor.nativeapp.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side of the WebView under Robolectric: what Capacitor hands to the page
 * ({@code window.Capacitor.fromNative(...)}) is collected by {@link Halaman}, and the page's
 * answer to the back-key script is given as the page would give it.
 */
@Implements(WebView.class)
public class HalamanWebView extends ShadowWebView {
    private static final String DARI_NATIVE = "window.Capacitor.fromNative(";

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // super first, so Robolectric's own handling of the script still happens.
        super.evaluateJavascript(script, callback);
        if (script.startsWith(DARI_NATIVE)) {
            // Strips the prefix and the one closing parenthesis; what is left is the JSON
            // argument.
            Halaman.terima(script.substring(DARI_NATIVE.length(), script.length() - 1));
        } else if (script.contains("tutupLapisanTeratas") && callback != null) {
            // Quoted, because WebView hands script results back as JSON text.
            callback.onReceiveValue("\"" + Halaman.jawabanBack + "\"");
        } else if (callback != null) {
            // Every other script with a callback gets JSON null, as when a script yields no value.
            callback.onReceiveValue("null");
        }
    }
}
