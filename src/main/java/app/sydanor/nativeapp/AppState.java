package app.sydanor.nativeapp;

import android.content.Context;

/**
 * Keadaan aplikasi yang dibagi antar layanan.
 */
public final class AppState {
    private AppState() {}

    /** Menandai sedang dalam panggilan. */
    public static volatile boolean dalamPanggilan = false;

    /** true ketika aplikasi di latar depan. */
    public static volatile boolean foreground = false;

    /** Sumber daya berdasar nama. */
    public static int res(Context c, String defType, String nama) {
        return c.getResources().getIdentifier(nama, defType, c.getPackageName());
    }

    /** URL server dari resource ptsp_server_url tanpa garis miring di akhir. */
    public static String serverUrl(Context c) {
        int id = res(c, "string", "ptsp_server_url");
        String s = id != 0 ? c.getString(id) : "";
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }
}
