/*
 * Builds MainActivity directly through Robolectric, without the Sistem helpers. It checks that the
 * bridge exposes the native plugin and that versi answers with the manifest version code 1 and
 * name 1.0.
 */
package app.sydanor.nativeapp;

import static org.junit.Assert.*;

import app.sydanor.nativeapp.host.Halaman;
import app.sydanor.nativeapp.host.Perangkat;

import com.getcapacitor.PluginHandle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity a;
    private Halaman halaman;

    @Before
    public void mulai() {
        Perangkat.siapkan();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        halaman = new Halaman(a);
    }

    @Test
    public void startsWithPluginReachableThroughTheBridge() {
        // The plugin is looked up by the name the page uses, and it must be backed by a PtspPlugin
        // instance.
        PluginHandle h = a.getBridge().getPlugin("PtspNative");
        assertNotNull(h);
        assertTrue(h.getInstance() instanceof PtspPlugin);
    }

    @Test
    public void versiResolvesWithManifestVersion() throws Exception {
        JSONObject r = Halaman.hasil(halaman.panggil("versi", null));
        assertTrue(r.toString(), r.getBoolean("success"));
        assertEquals(1, r.getJSONObject("data").getLong("code"));
        assertEquals("1.0", r.getJSONObject("data").getString("name"));
    }
}
