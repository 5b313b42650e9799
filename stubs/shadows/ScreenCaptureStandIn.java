/*
 * Stand-in for the device's screen capture behind MediaProjection, which Robolectric lacks
 * (getMediaProjection returns null there). Robolectric shadows, active for the start command and
 * the tests: the consent screen's result grants a MediaProjection whose virtual display draws
 * the screen's content (the top window, scaled) into the Surface it is given, about 20 times a
 * second; the ImageReader behind that Surface hands each drawn frame out as an RGBA_8888 Image,
 * so the app's own code reads, compresses and sends real pixels. Needs native graphics.
 */
package app.sydanor.stub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.view.Surface;
import android.view.View;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class ScreenCaptureStandIn {
    private ScreenCaptureStandIn() {}

    private static final Set<Object> izin = new HashSet<>();

    /** The consent screen's result when the user allows the capture. */
    public static Intent persetujuan() {
        Binder b = new Binder();
        synchronized (izin) { izin.add(b); }
        android.os.Bundle x = new android.os.Bundle();
        x.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, b);
        return new Intent().putExtras(x);
    }

    /** The projections running, so the system (or a test) can stop them. */
    public static final List<MediaProjection> berjalan = new ArrayList<>();

    /** The system stops every running capture (as from its own UI). */
    public static void hentikanSemua() {
        for (MediaProjection p : new ArrayList<>(berjalan)) p.stop();
    }

    @Implements(MediaProjectionManager.class)
    public static class Manager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null) return null;
            Object b = data.getExtras() == null ? null : data.getExtras().getBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION);
            // Each consent grants one projection.
            synchronized (izin) { if (b == null || !izin.remove(b)) return null; }
            MediaProjection p = Shadow.newInstanceOf(MediaProjection.class);
            synchronized (berjalan) { berjalan.add(p); }
            return p;
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        @RealObject MediaProjection diri;
        private final List<Object[]> callbacks = new ArrayList<>();
        private final List<VirtualDisplay> layar = new ArrayList<>();
        private boolean berhenti;

        @Implementation
        protected void registerCallback(MediaProjection.Callback cb, Handler h) { callbacks.add(new Object[] {cb, h}); }

        @Implementation
        protected void unregisterCallback(MediaProjection.Callback cb) { callbacks.removeIf(o -> o[0] == cb); }

        /**
         * The name, dpi, flags and VirtualDisplay.Callback are ignored and nothing is checked,
         * whereas for apps targeting Android 14 or later Android throws when no
         * MediaProjection.Callback was registered first or when one projection creates a second
         * virtual display.
         */
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String nama, int w, int h, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback cb, Handler handler) {
            VirtualDisplay vd = Shadow.newInstanceOf(VirtualDisplay.class);
            Display d = Shadow.extract(vd);
            d.mulai(surface, w, h, handler == null ? new Handler(android.os.Looper.getMainLooper()) : handler);
            layar.add(vd);
            return vd;
        }

        @Implementation
        protected void stop() {
            if (berhenti) return;
            berhenti = true;
            synchronized (berjalan) { berjalan.remove(diri); }
            for (VirtualDisplay vd : layar) vd.release();
            for (Object[] o : new ArrayList<>(callbacks)) {
                MediaProjection.Callback cb = (MediaProjection.Callback) o[0];
                Handler h = (Handler) o[1];
                if (h != null) h.post(cb::onStop); else cb.onStop();
            }
        }
    }

    /** The virtual display: draws the top window into its surface every 50 ms. */
    @Implements(VirtualDisplay.class)
    public static class Display {
        private Surface surface;
        private Handler handler;
        private int lebar, tinggi;
        private final Runnable gambar = new Runnable() {
            @Override public void run() {
                if (surface == null) return;
                try {
                    Canvas c = surface.lockCanvas(null);
                    View atas = jendelaAtas();
                    if (atas != null && atas.getWidth() > 0 && atas.getHeight() > 0) {
                        c.save();
                        c.scale((float) lebar / atas.getWidth(), (float) tinggi / atas.getHeight());
                        atas.draw(c);
                        c.restore();
                    }
                    surface.unlockCanvasAndPost(c);
                } catch (RuntimeException ignored) {
                    return;
                }
                handler.postDelayed(this, 50);
            }
        };

        void mulai(Surface s, int w, int h, Handler hd) {
            surface = s; lebar = w; tinggi = h; handler = hd;
            handler.postDelayed(gambar, 50);
        }

        @Implementation
        protected void release() {
            if (handler != null) handler.removeCallbacks(gambar);
            surface = null;
        }

        private static View jendelaAtas() {
            Object global = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(Display.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
            List<?> akar = ReflectionHelpers.getField(global, "mRoots");
            for (int i = akar.size() - 1; i >= 0; i--) {
                View v = ReflectionHelpers.callInstanceMethod(akar.get(i), "getView");
                if (v != null) return v;
            }
            return null;
        }
    }

    /** The ImageReader behind the virtual display's surface: each posted canvas is one image. */
    @Implements(ImageReader.class)
    public static class Reader {
        @RealObject ImageReader diri;
        private Object diriLemah;
        private int lebar, tinggi;
        private final ArrayDeque<Bitmap> antrean = new ArrayDeque<>();
        private Surface surface;

        /**
         * maxImages, usage, format and dataSpace are ignored: frames are always ARGB_8888 bitmaps
         * of the given size, and the queue length in kirim does not follow maxImages.
         */
        @Implementation
        protected void nativeInit(Object weakSelf, int w, int h, int maxImages, long usage, int format, int dataSpace) {
            diriLemah = weakSelf; lebar = w; tinggi = h;
        }

        @Implementation
        protected Surface nativeGetSurface() {
            if (surface == null) surface = new Permukaan(this);
            return surface;
        }

        @Implementation
        protected int nativeImageSetup(Image image) {
            Bitmap b;
            synchronized (antrean) { b = antrean.poll(); }
            if (b == null) return 1; // ACQUIRE_NO_BUFS
            ((SurfaceImage) Shadow.extract(image)).bingkai = b;
            return 0; // ACQUIRE_SUCCESS
        }

        @Implementation protected void nativeReleaseImage(Image image) {}
        @Implementation protected void nativeClose() { synchronized (antrean) { antrean.clear(); } }
        @Implementation protected void nativeDiscardFreeBuffers() {}
        @Implementation protected static void nativeClassInit() {}

        void kirim(Bitmap b) {
            synchronized (antrean) {
                // Two buffers, as the app asks for: the oldest frame is dropped.
                if (antrean.size() >= 2) antrean.poll();
                antrean.add(b);
            }
            ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, diriLemah));
        }
    }

    /** The surface of an ImageReader: a canvas over a fresh bitmap, posted as one frame. */
    static final class Permukaan extends Surface {
        private final Reader pembaca;
        private Bitmap bitmap;

        Permukaan(Reader r) { pembaca = r; }

        @Override
        public Canvas lockCanvas(Rect kotor) {
            bitmap = Bitmap.createBitmap(pembaca.lebar, pembaca.tinggi, Bitmap.Config.ARGB_8888);
            return new Canvas(bitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas c) {
            pembaca.kirim(bitmap);
            bitmap = null;
        }

        /**
         * Always true here, even after the reader is closed, unlike Android's Surface, which
         * reports false once it has been released.
         */
        @Override
        public boolean isValid() { return true; }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class SurfaceImage {
        @RealObject Object diri;
        Bitmap bingkai;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) {
            ByteBuffer buf = ByteBuffer.allocateDirect(bingkai.getByteCount());
            bingkai.copyPixelsToBuffer(buf);
            buf.rewind();
            Class<?> kelas = ReflectionHelpers.loadClass(diri.getClass().getClassLoader(),
                "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object bidang = ReflectionHelpers.callConstructor(kelas,
                ClassParameter.from(diri.getClass(), diri),
                ClassParameter.from(int.class, bingkai.getRowBytes()),
                ClassParameter.from(int.class, 4),
                ClassParameter.from(ByteBuffer.class, buf));
            Object semua = Array.newInstance(kelas, 1);
            Array.set(semua, 0, bidang);
            return semua;
        }

        @Implementation protected int nativeGetWidth() { return bingkai.getWidth(); }
        @Implementation protected int nativeGetHeight() { return bingkai.getHeight(); }
        /**
         * Fixed at RGBA_8888 whatever format the reader was created with, unlike Android, which
         * reports the format the image buffer really has.
         */
        @Implementation protected int nativeGetFormat(int f) { return PixelFormat.RGBA_8888; }
    }
}
