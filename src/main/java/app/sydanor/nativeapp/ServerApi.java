/*
 * Sends a JSON POST to the configured server with the cookies WebView holds for it and returns the
 * HTTP status code, or -1 when no server is set or anything fails.
 */
package app.sydanor.nativeapp;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class ServerApi {

    private ServerApi() {}

    /**
     * path is appended directly to the base URL; connect and read each time out after 8 s, and any
     * exception, including a timeout, yields -1.
     */
    public static int post(Context ctx, String path, String json) {
        HttpURLConnection c = null;
        try {
            String base = AppState.serverUrl(ctx);
            if (base.isEmpty()) return -1;
            String cookie = null;
            try {
                // Failure to read cookies is ignored, and the request is then sent without a
                // Cookie header.
                cookie = CookieManager.getInstance().getCookie(base + "/");
            } catch (Throwable ignored) {}
            c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Origin", base);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body);
            }
            return c.getResponseCode();
        } catch (Throwable t) {
            return -1;
        } finally {
            // The connection is disconnected on every path, success or failure.
            if (c != null) c.disconnect();
        }
    }
}
