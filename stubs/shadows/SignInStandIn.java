/*
 * Stand-in for the device's sign-in service behind Credential Manager, which Robolectric lacks
 * (its system service is a do-nothing binder, so a request never answers). It answers a request
 * holding a Sign in with Google option with a Google ID-token credential for a stand-in account,
 * the token (a JWT) carrying the requested client ID as its audience. A test's own call may make
 * it answer with another credential or fail with a provider error instead.
 */
package app.sydanor.stub;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = CredentialManager.class, minSdk = 34)
public class SignInStandIn {
    static final String AKUN = "pengguna@contoh.test";
    private static Credential jawaban;
    private static GetCredentialException galat;

    /** For a test: answer the next requests with this credential. */
    public static void jawabDengan(Credential c) { jawaban = c; galat = null; }

    /** For a test: fail the next requests with this provider error. */
    public static void gagalDengan(String jenis, String pesan) { galat = new GetCredentialException(jenis, pesan); jawaban = null; }

    /** Back to answering with the stand-in account. */
    @Resetter
    public static void reset() { jawaban = null; galat = null; }

    /**
     * The cancellation signal is ignored, so a cancelled request still answers, unlike Credential
     * Manager.
     */
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal batal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (galat != null) { GetCredentialException g = galat; executor.execute(() -> callback.onError(g)); return; }
        Credential c = jawaban;
        String siwg = new GetSignInWithGoogleOption.Builder("-").build().getType();
        for (CredentialOption o : request.getCredentialOptions()) {
            if (c != null || !siwg.equals(o.getType())) continue;
            String klien = GetSignInWithGoogleOption.Companion.createFrom(o.getCredentialRetrievalData()).getServerClientId();
            Bundle data = new GoogleIdTokenCredential.Builder()
                .setId(AKUN).setDisplayName("Pengguna Contoh").setIdToken(token(klien)).build().getData();
            c = new Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
        }
        if (c == null) {
            executor.execute(() -> callback.onError(new GetCredentialException(
                GetCredentialException.TYPE_NO_CREDENTIAL, "Tidak ada akun")));
            return;
        }
        GetCredentialResponse r = new GetCredentialResponse(c);
        executor.execute(() -> callback.onResult(r));
    }

    /** An unsigned ID token for the stand-in account with the client ID as its audience. */
    static String token(String klien) {
        try {
            long kini = System.currentTimeMillis() / 1000;
            JSONObject isi = new JSONObject().put("iss", "sign-in-stand-in").put("aud", klien)
                .put("sub", UUID.nameUUIDFromBytes(AKUN.getBytes(StandardCharsets.UTF_8)).toString())
                .put("email", AKUN).put("iat", kini).put("exp", kini + 3600);
            return b64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64(isi.toString()) + ".";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
