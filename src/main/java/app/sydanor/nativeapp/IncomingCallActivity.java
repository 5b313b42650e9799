/*
 * Shows the incoming-call screen started from the call notification, lit and shown above the lock
 * screen, with the caller and the call kind taken from intent extras. Its Tolak and Angkat buttons
 * either send a decline broadcast or open the app with the angkat action. onCreate and onNewIntent
 * both go through tampilkan. tampilkan points the static field at this instance and sets the jid
 * and room fields that the buttons read. tutup uses that field to finish the screen from another
 * thread when its room ends, and onDestroy clears the field only if it still points here.
 */
package app.sydanor.nativeapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Layar panggilan masuk (full-screen intent notifikasi panggilan): tampil di atas layar kunci
 * dengan nama penelepon, jenis panggilan, dan tombol Tolak / Angkat.
 */
public class IncomingCallActivity extends Activity {

    /** Layar yang sedang tampil, agar call_end bisa menutupnya. */
    private static volatile IncomingCallActivity tampil;

    /**
     * Refreshed by tampilkan on every intent, so a newer call delivered through onNewIntent
     * redirects both buttons to that call.
     */
    private String jid, room;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. The extra keys here
     * (jid, roomId, nama, akun, suara) must match those read in tampilkan.
     */
    static Intent buatIntent(Context ctx, String jid, String room, String nama, String akun, boolean suara) {
        return new Intent(ctx, IncomingCallActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
            .putExtra("jid", jid).putExtra("roomId", room)
            .putExtra("nama", nama).putExtra("akun", akun).putExtra("suara", suara);
    }

    /** Tutup layar yang menampilkan room ini. */
    static void tutup(String roomId) {
        final IncomingCallActivity a = tampil;
        // Finishes only when the screen on show belongs to the same room, so ending another room
        // leaves it open. finish is posted to the UI thread because the caller may be on another
        // thread.
        if (a != null && a.room.equals(roomId)) a.runOnUiThread(a::finish);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // API 27 and later use the activity methods; older versions fall back to the matching
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Layout and view ids are looked up by name through AppState.res, not through generated R
        // constants.
        setContentView(AppState.res(this, "layout", "activity_panggilan_masuk"));
        tampilkan(getIntent());
        findViewById(AppState.res(this, "id", "tolak")).setOnClickListener(v -> {
            // Declining goes out as a broadcast built by the messaging service for this room, and
            // the screen closes at once.
            sendBroadcast(PtspFirebaseService.intentTolak(this, room));
            finish();
        });
        findViewById(AppState.res(this, "id", "angkat")).setOnClickListener(v -> {
            // Answering opens the app with the angkat action for this caller. CallFlowTest expects
            // that action to reach the page and the call notification to be gone.
            startActivity(PtspFirebaseService.intentKeApp(this, jid, room, "angkat", true));
            finish();
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest call before the views are refreshed.
        setIntent(intent);
        tampilkan(intent);
    }

    private void tampilkan(Intent i) {
        tampil = this;
        jid = PtspFirebaseService.nz(i.getStringExtra("jid"));
        room = PtspFirebaseService.nz(i.getStringExtra("roomId"));
        ((TextView) findViewById(AppState.res(this, "id", "penelepon"))).setText(
            PtspFirebaseService.namaPenelepon(
                PtspFirebaseService.nz(i.getStringExtra("nama")),
                PtspFirebaseService.nz(i.getStringExtra("akun"))));
        ((TextView) findViewById(AppState.res(this, "id", "jenis"))).setText(
            i.getBooleanExtra("suara", true) ? "Panggilan suara masuk" : "Panggilan video masuk");
    }

    @Override
    protected void onDestroy() {
        // The guard stops an older instance that is destroyed after a newer one took over from
        // clearing the newer reference.
        if (tampil == this) tampil = null;
        super.onDestroy();
    }
}
