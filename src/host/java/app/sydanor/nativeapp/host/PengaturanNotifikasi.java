package app.sydanor.nativeapp.host;

import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The notification manager under Robolectric, whose own answers {@code canUseFullScreenIntent}
 * false always: here it answers from the switch the user set on the full-screen-intent settings
 * screen ({@link Sistem#pengaturan}); off at each start ({@link Perangkat#siapkan}), since
 * Robolectric resets no state of a shadow of the project's own.
 */
@Implements(NotificationManager.class)
public class PengaturanNotifikasi extends ShadowNotificationManager {
    /**
     * Static and process-wide: Perangkat.siapkan turns it off, and Sistem.pengaturan sets it.
     */
    static boolean layarPenuh = false;

    /**
     * canUseFullScreenIntent exists from API 34, so below that nothing is replaced.
     */
    @Implementation(minSdk = 34)
    protected boolean canUseFullScreenIntent() {
        return layarPenuh;
    }
}
