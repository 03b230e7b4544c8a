/*
 * Starts the main screen under Robolectric against a local PromoServer, then prints its labels and
 * its promoted slots. The list address goes into the static MainActivity.URL before the activity
 * is built, so the launch downloads that list. The test then alternates real sleeps with
 * main-looper idling until packagesDrawables fills or about ten seconds pass. It advances the
 * looper clock, stops the server and reads the views.
 */
package us.zaltevia.dog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.time.Duration;

import promo.PromoServer;

/**
 * Starts the app as the launcher would, under Robolectric, with the promo list served by the
 * stand-in server in stubs/promo, and prints what the main screen shows once its promoted row
 * has settled. The README's start command runs it; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        PromoServer promo = new PromoServer(Paths.get("stubs/promo/files"));
        MainActivity.URL = promo.url("house.txt");
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // At most 100 rounds of 100 ms, about ten seconds in all. The sleep gives real time to
        // work running off the main thread, and idle() runs whatever that work has posted back.
        for (int i = 0; i < 100 && main.packagesDrawables.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Advancing the looper clock runs any delayed posts, so the row has settled before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        promo.stop();

        for (int id : new int[] {R.id.textView1, R.id.info, R.id.textView2, R.id.textView3, R.id.textView4}) {
            System.out.println(((TextView) main.findViewById(id)).getText());
        }
        int[] slots = {R.id.ad1, R.id.ad2, R.id.ad3, R.id.ad4};
        for (int i = 0; i < slots.length; i++) {
            ImageView slot = main.findViewById(slots[i]);
            if (slot.getVisibility() == View.VISIBLE) {
                Drawable drawn = slot.getDrawable();
                // A positive id means the drawable came from a resource. Otherwise it is taken to
                // be a downloaded bitmap, and the pixel at (24,24) is printed in hex: opaque red
                // would print as ffff0000.
                int res = shadowOf(drawn).getCreatedFromResId();
                System.out.println("slot " + (i + 1) + ": " + (res > 0
                        ? "drawable/" + app.getResources().getResourceEntryName(res)
                        : "downloaded icon, colour #"
                                + Integer.toHexString(((BitmapDrawable) drawn).getBitmap().getPixel(24, 24))));
            }
        }
    }
}
