/*
 * Tests the promoted row against lists served by a local PromoServer from stubs/promo/files. Each
 * test points MainActivity.URL at one list and drains a paused AsyncTask executor by hand, so
 * downloads run only when the test lets them. A full list replaces the row, skipping installed
 * packages and using downloaded icons. A list lacking a key leaves the built-in row.
 */
package us.zaltevia.dog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;

import promo.PromoServer;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {

    private PromoServer server;
    /**
     * Holds AsyncTask work until runAll is called, so each download step happens at a known point.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void serve() throws Exception {
        server = new PromoServer(Paths.get("stubs/promo/files"));
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @After
    public void stop() {
        server.stop();
        tasks.shutdown();
    }

    private MainActivity openWithList(String list) {
        MainActivity.URL = server.url(list);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first runAll runs the queued work, and idle delivers its results to the activity.
        // The second runAll runs work queued while those results were handled, and idleFor then
        // covers any delayed posts.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return activity;
    }

    @Test
    public void servedListReplacesTheRow() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "example.promo.rocket";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        MainActivity activity = openWithList("house.txt");

        ImageView first = activity.findViewById(R.id.ad1);
        // The installed rocket entry is skipped, so ad1 shows a downloaded icon 48 pixels wide and
        // links to bubbles.
        assertEquals(48, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
        first.performClick();
        assertEquals("market://details?id=example.promo.bubbles",
                shadowOf(activity).getNextStartedActivity().getDataString());

        ImageView last = activity.findViewById(R.id.ad4);
        // The fourth slot uses a built-in drawable and shows an ad instead of opening a store
        // page.
        assertEquals(R.drawable.surprise, shadowOf(last.getDrawable()).getCreatedFromResId());
        last.performClick();
        assertEquals("Ad", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listLackingAKeyLeavesTheRow() {
        MainActivity activity = openWithList("partial.txt");
        ImageView first = activity.findViewById(R.id.ad1);
        assertEquals(R.drawable.cat, shadowOf(first.getDrawable()).getCreatedFromResId());
        // Three packages are read from the list but no icons, so the row keeps cat in its first
        // slot.
        assertEquals(3, activity.packages.size());
        assertTrue(activity.packagesDrawables.isEmpty());
    }
}
