/*
 * Stand-in for Google Play services' push registration, which is not on this host (without it the
 * real FirebaseMessaging.getToken() fails with MISSING_INSTANCEID_SERVICE). It installs the
 * package com.google.android.gms with the SEND permission and a token-request receiver, and
 * answers firebase-messaging's registration RPC (a TOKEN_REQUEST broadcast carrying a reply
 * Messenger) with a token it issues for this install: random, kept per app instance and sender.
 */
package app.sydanor.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class PlayServicesStandIn extends BroadcastReceiver {
    static final String GMS = "com.google.android.gms";
    static final String TOKEN_REQUEST = "com.google.iid.TOKEN_REQUEST";

    /** Tokens issued, by app instance id and sender. */
    private static final Map<String, String> terbit = new HashMap<>();
    private static final SecureRandom acak = new SecureRandom();

    public static void pasang(Application app) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = GMS;
        // Below 12000000 firebase-messaging talks to it over the broadcast RPC.
        pi.setLongVersionCode(11_900_000);
        pi.requestedPermissions = new String[] {"com.google.android.c2dm.permission.SEND"};
        pi.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = GMS;
        ActivityInfo penerima = new ActivityInfo();
        penerima.packageName = GMS;
        penerima.name = PlayServicesStandIn.class.getName();
        penerima.applicationInfo = pi.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(penerima);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(
            new ComponentName(GMS, penerima.name), new IntentFilter(TOKEN_REQUEST));
        app.registerReceiver(new PlayServicesStandIn(), new IntentFilter(TOKEN_REQUEST), Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onReceive(Context context, Intent i) {
        Messenger balas = i.getParcelableExtra("google.messenger");
        String kid = i.getStringExtra("kid");
        if (balas == null || kid == null) return;
        String kunci = i.getStringExtra("appid") + "/" + i.getStringExtra("sender");
        String token;
        synchronized (terbit) {
            token = terbit.get(kunci);
            if (token == null) {
                byte[] b = new byte[96];
                acak.nextBytes(b);
                token = Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                terbit.put(kunci, token);
            }
        }
        Message m = Message.obtain();
        m.obj = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", kid + token);
        try { balas.send(m); } catch (Exception ignored) {}
    }
}
