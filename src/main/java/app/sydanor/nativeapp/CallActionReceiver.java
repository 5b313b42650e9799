package app.sydanor.nativeapp;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/** Tombol Tolak pada notifikasi panggilan, tanpa membuka aplikasi. */
public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent i) {
        final Context app = context.getApplicationContext();
        final String roomId = i.getStringExtra("roomId");
        final int notifId = i.getIntExtra("notifId", 0);
        try { app.getSystemService(NotificationManager.class).cancel(PtspFirebaseService.TAG_CALL, notifId); } catch (Throwable ignored) {}
        if (roomId == null || roomId.isEmpty()) return;
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("roomId", roomId);
                ServerApi.post(app, "/api/call/tolak", b.toString());
            } catch (Throwable ignored) {}
            pr.finish();
        }).start();
    }
}
