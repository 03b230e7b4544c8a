/*
 * Tests MainService's overlay, a non-touchable ImageView added through the window manager and
 * driven by a frame loop that posts to the main looper from another thread. The public field
 * current is the frame index. With transparency 1, each frame sets the image to FIRST_FRAME +
 * current and its alpha to 6 × current. The tests move current by hand to check the stepping, then
 * check that destroy, a repeated start and a refused window each leave no extra overlay or running
 * loop. A last test checks the bitmap resize helper.
 */
package us.zaltevia.dog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    /**
     * Compared with the resource id the cover's drawable was created from, after adding the frame
     * index.
     */
    private static final int FIRST_FRAME = 2130837598;

    private static List<View> overlays() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        // Every view the app has added through the window manager and not yet removed.
        return ((ShadowWindowManagerImpl) shadowOf(wm)).getViews();
    }

    /** Waits for the frame loop to post to the main looper, then runs what it posted. */
    private static void nextFrame() throws InterruptedException {
        // Polls up to 100 × 10 ms, about one second, while the looper has nothing queued.
        for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void overlayFadesInThroughTheFramesAndGoesOnDestroy() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putInt("transparency", 1).commit();
        ServiceController<MainService> controller =
                Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        MainService service = controller.get();

        ImageView cover = (ImageView) overlays().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) cover.getLayoutParams();
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        nextFrame();
        assertTrue(service.current > 0);
        assertEquals(6 * service.current, cover.getImageAlpha());
        assertEquals(FIRST_FRAME + service.current, shadowOf(cover.getDrawable()).getCreatedFromResId());

        // From 24, one frame steps the index to 25, so the alpha is 6 × 25 = 150.
        service.current = 24;
        nextFrame();
        assertEquals(150, cover.getImageAlpha());

        // Near the end of the frames, two steps bring the index back below 98, and the alpha and
        // the drawable still follow it.
        service.current = 98;
        nextFrame();
        nextFrame();
        assertTrue(service.current < 98);
        assertEquals(6 * service.current, cover.getImageAlpha());
        assertEquals(FIRST_FRAME + service.current, shadowOf(cover.getDrawable()).getCreatedFromResId());

        controller.destroy();
        assertTrue(overlays().isEmpty());
        // After destroy, nothing new is posted: the looper stays idle across 400 ms of real time,
        // so the frame loop has ended.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void secondStartReplacesTheOverlay() {
        ServiceController<MainService> controller =
                Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        // A second start command leaves a single overlay, the one held in the cover field.
        controller.startCommand(0, 2);
        assertEquals(1, overlays().size());
        assertSame(controller.get().cover, overlays().get(0));
        controller.destroy();
        assertTrue(overlays().isEmpty());
    }

    /** A service whose window manager refuses the overlay window. */
    public static class RefusedOverlayService extends MainService {
        @Override
        public Object getSystemService(String name) {
            final Object real = super.getSystemService(name);
            if (!WINDOW_SERVICE.equals(name)) {
                return real;
            }
            // Every window manager call except addView goes to the real one, and addView throws as
            // a denied overlay would.
            return Proxy.newProxyInstance(getClassLoader(), new Class<?>[] {WindowManager.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("addView")) {
                            throw new WindowManager.BadTokenException("permission denied");
                        }
                        return method.invoke(real, args);
                    });
        }
    }

    @Test
    public void refusedOverlayStopsTheServiceWithoutAFrameLoop() throws Exception {
        MainService service = Robolectric.buildService(RefusedOverlayService.class)
                .create().startCommand(0, 1).get();
        // The service stops itself when addView throws, and no frame is posted afterwards.
        assertTrue(shadowOf(service).isStoppedBySelf());
        Thread.sleep(200);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void resizedBitmapHasTheAskedSize() {
        Bitmap original = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        Bitmap resized = new MainService().getResizedBitmap(original, 20, 10);
        assertEquals(20, resized.getWidth());
        assertEquals(10, resized.getHeight());
        // getResizedBitmap recycles its input, so callers must not use the original bitmap
        // afterwards.
        assertTrue(original.isRecycled());
    }
}
