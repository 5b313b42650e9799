/*
 * Tests masukGoogle, which the page calls with a clientId and which either resolves with an ID
 * token or rejects with a message. SignInStandIn.reset runs before the app starts, so an answer or
 * failure set up in one test does not carry into the next. masuk wraps the bridge call and galat
 * asserts failure and returns the error text.
 */
package app.sydanor.nativeapp;

import static org.junit.Assert.*;

import android.credentials.Credential;
import android.os.Bundle;
import android.util.Base64;

import app.sydanor.nativeapp.host.Halaman;
import app.sydanor.nativeapp.host.Perangkat;
import app.sydanor.nativeapp.host.Sistem;
import app.sydanor.stub.SignInStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** masukGoogle through Credential Manager, answered by the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    private Halaman halaman;

    @Before
    public void mulai() {
        Perangkat.siapkan();
        SignInStandIn.reset();
        halaman = new Halaman(Sistem.mulaiApp());
    }

    private JSONObject masuk(String clientId) throws Exception {
        return Halaman.jawaban(halaman.panggil("masukGoogle", new JSONObject().put("clientId", clientId).toString()));
    }

    private static String galat(JSONObject r) throws Exception {
        assertFalse(r.getBoolean("success"));
        return r.getJSONObject("error").getString("message");
    }

    @Test
    public void signInResolvesTheIdTokenForTheClient() throws Exception {
        JSONObject r = masuk("123-abc.apps.googleusercontent.com");
        assertTrue(r.toString(), r.getBoolean("success"));
        String token = r.getJSONObject("data").getString("credential");
        // The credential is a JWT. Its second dot-separated part is URL-safe Base64 JSON, and its
        // aud must equal the client id passed in.
        JSONObject isi = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE)));
        assertEquals("123-abc.apps.googleusercontent.com", isi.getString("aud"));
    }

    @Test
    public void emptyClientOtherCredentialAndProviderErrorsReject() throws Exception {
        // An empty client id is rejected outright, and a password credential is refused as an
        // unsupported kind. A provider failure is reported as text containing its type and ending
        // in ": " plus its message.
        assertEquals("Client ID Google kosong", galat(masuk("")));
        SignInStandIn.jawabDengan(new Credential("android.credentials.TYPE_PASSWORD_CREDENTIAL", new Bundle()));
        assertEquals("Jenis kredensial tidak didukung", galat(masuk("123")));
        SignInStandIn.gagalDengan("android.credentials.GetCredentialException.TYPE_USER_CANCELED", "dibatalkan pengguna");
        String g = galat(masuk("123"));
        assertTrue(g, g.contains("TYPE_USER_CANCELED") && g.endsWith(": dibatalkan pengguna"));
    }
}
